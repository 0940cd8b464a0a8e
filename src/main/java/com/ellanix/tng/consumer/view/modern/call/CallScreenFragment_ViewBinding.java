/*
 * Connects CallScreenFragment's four TextView fields and its twenty click handlers to the views
 * under a given root view. The constructor looks up each id in source, writes the text views
 * straight onto the fragment, and keeps each button in a private field so unbind can detach it
 * later. Each button gets a DebouncingOnClickListener whose doClick forwards to the fragment
 * method of the matching name. unbind reverses all of this and works only once per instance; a
 * second call throws IllegalStateException.
 */
package com.ellanix.tng.consumer.view.modern.call;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ellanix.tng.consumer.R;

public class CallScreenFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind uses its null value to detect a second call.
   */
  private CallScreenFragment target;

  /**
   * Each button field is kept only so unbind can remove that button's listener; the text views
   * need no such field because no listener is set on them.
   */
  private View viewButtonNumber1;
  private View viewButtonNumber2;
  private View viewButtonNumber3;
  private View viewButtonNumber4;
  private View viewButtonNumber5;
  private View viewButtonNumber6;
  private View viewButtonNumber7;
  private View viewButtonNumber8;
  private View viewButtonNumber9;
  private View viewButtonNumberZero;
  private View viewButtonSharp;
  private View viewButtonStar;
  private View viewButtonPlus;
  private View viewButtonEndCall;
  private View viewButtonHold;
  private View viewButtonSpeaker;
  private View viewButtonMute;
  private View viewButtonCallOffNet;
  private View viewButtonCallOnNet;
  private View viewButtonBackspace;

  /**
   * Every lookup below is a required lookup, so a layout that lacks any one of these ids makes
   * construction fail with an error that includes the quoted description, instead of leaving a
   * null field.
   */
  @UiThread
  public CallScreenFragment_ViewBinding(final CallScreenFragment target, View source) {
    this.target = target;

    // Reused for each button in turn; its value is copied into the matching field before the next
    // lookup overwrites it.
    View view;
    // Besides requiring the id, this lookup checks that the view is a TextView and returns it with
    // that type, so the fragment's fields can be used without casts.
    target.mDTMFTextView = Utils.findRequiredViewAsType(source, R.id.DTMFTextView, "field 'mDTMFTextView'", TextView.class);
    target.mNumTextView = Utils.findRequiredViewAsType(source, R.id.textViewNumber, "field 'mNumTextView'", TextView.class);
    target.mStatusTextView = Utils.findRequiredViewAsType(source, R.id.textViewStatus, "field 'mStatusTextView'", TextView.class);
    target.mDurationTextView = Utils.findRequiredViewAsType(source, R.id.textViewDuration, "field 'mDurationTextView'", TextView.class);
    // From here every button follows the same three steps: a required lookup, storing the view in
    // its field, and attaching a listener that calls one fragment method.
    view = Utils.findRequiredView(source, R.id.buttonNumber1, "method 'onClickBtnNum1'");
    viewButtonNumber1 = view;
    // ButterKnife's debouncing listener ignores further clicks until a reset posted to the view's
    // queue has run, so a quick double tap on a key reaches the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The anonymous listener captures target, so the view keeps the fragment reachable until
        // unbind removes the listener.
        target.onClickBtnNum1();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonNumber2, "method 'onClickBtnNum2'");
    viewButtonNumber2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBtnNum2();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonNumber3, "method 'onClickBtnNum3'");
    viewButtonNumber3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBtnNum3();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonNumber4, "method 'onClickBtnNum4'");
    viewButtonNumber4 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBtnNum4();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonNumber5, "method 'onClickBtnNum5'");
    viewButtonNumber5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBtnNum5();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonNumber6, "method 'onClickBtnNum6'");
    viewButtonNumber6 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBtnNum6();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonNumber7, "method 'onClickBtnNum7'");
    viewButtonNumber7 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBtnNum7();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonNumber8, "method 'onClickBtnNum8'");
    viewButtonNumber8 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBtnNum8();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonNumber9, "method 'onClickBtnNum9'");
    viewButtonNumber9 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBtnNum9();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonNumberZero, "method 'onClickBtnNumZero'");
    viewButtonNumberZero = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBtnNumZero();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonSharp, "method 'onClickButtonSharp'");
    viewButtonSharp = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickButtonSharp();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonStar, "method 'onClickButtonStar'");
    viewButtonStar = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickButtonStar();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonPlus, "method 'onClickButtonPlus'");
    viewButtonPlus = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickButtonPlus();
      }
    });
    // The end-call, hold, speaker and mute buttons are wired the same way as the dial pad, so
    // their behaviour is whatever the fragment's matching methods do.
    view = Utils.findRequiredView(source, R.id.buttonEndCall, "method 'onClickButtonEndCall'");
    viewButtonEndCall = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickButtonEndCall();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonHold, "method 'onClickButtonHold'");
    viewButtonHold = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickButtonHold();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonSpeaker, "method 'onClickButtonSpeaker'");
    viewButtonSpeaker = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickButtonSpeaker();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonMute, "method 'onClickButtonMute'");
    viewButtonMute = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickButtonMute();
      }
    });
    // The off-net button's handler is named onClickButtonCall, not after its id, so the
    // description string carries that method name.
    view = Utils.findRequiredView(source, R.id.buttonCallOffNet, "method 'onClickButtonCall'");
    viewButtonCallOffNet = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickButtonCall();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonCallOnNet, "method 'onClickButtonCallOnNet'");
    viewButtonCallOnNet = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickButtonCallOnNet();
      }
    });
    // Backspace is the last required lookup; if every lookup succeeded, all twenty button fields
    // are non-null when the constructor returns.
    view = Utils.findRequiredView(source, R.id.buttonBackspace, "method 'onClickBackspace'");
    viewButtonBackspace = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBackspace();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is copied to a local before the field is nulled, so the fragment fields can still
    // be cleared through it below.
    CallScreenFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the field first is what makes any later call fail the check above rather than clear
    // the views twice.
    this.target = null;

    // Nulling the fragment's fields means any later handler or setter on the fragment that touches
    // these views will hit null.
    target.mDTMFTextView = null;
    target.mNumTextView = null;
    target.mStatusTextView = null;
    target.mDurationTextView = null;

    // Removing each listener drops the captured reference to the fragment. Nulling the field then
    // releases the button itself from this binding.
    viewButtonNumber1.setOnClickListener(null);
    viewButtonNumber1 = null;
    viewButtonNumber2.setOnClickListener(null);
    viewButtonNumber2 = null;
    viewButtonNumber3.setOnClickListener(null);
    viewButtonNumber3 = null;
    viewButtonNumber4.setOnClickListener(null);
    viewButtonNumber4 = null;
    viewButtonNumber5.setOnClickListener(null);
    viewButtonNumber5 = null;
    viewButtonNumber6.setOnClickListener(null);
    viewButtonNumber6 = null;
    viewButtonNumber7.setOnClickListener(null);
    viewButtonNumber7 = null;
    viewButtonNumber8.setOnClickListener(null);
    viewButtonNumber8 = null;
    viewButtonNumber9.setOnClickListener(null);
    viewButtonNumber9 = null;
    viewButtonNumberZero.setOnClickListener(null);
    viewButtonNumberZero = null;
    viewButtonSharp.setOnClickListener(null);
    viewButtonSharp = null;
    viewButtonStar.setOnClickListener(null);
    viewButtonStar = null;
    viewButtonPlus.setOnClickListener(null);
    viewButtonPlus = null;
    viewButtonEndCall.setOnClickListener(null);
    viewButtonEndCall = null;
    viewButtonHold.setOnClickListener(null);
    viewButtonHold = null;
    viewButtonSpeaker.setOnClickListener(null);
    viewButtonSpeaker = null;
    viewButtonMute.setOnClickListener(null);
    viewButtonMute = null;
    viewButtonCallOffNet.setOnClickListener(null);
    viewButtonCallOffNet = null;
    viewButtonCallOnNet.setOnClickListener(null);
    viewButtonCallOnNet = null;
    viewButtonBackspace.setOnClickListener(null);
    viewButtonBackspace = null;
  }
}
