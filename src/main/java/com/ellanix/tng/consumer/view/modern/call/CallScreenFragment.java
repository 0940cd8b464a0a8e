/*
 * Fragment for the call screen, whose dial-pad buttons append one character to the DTMF text view
 * and pass the same character to sendDTMF. Backspace trims the last character, and both call
 * buttons clear the entry. All views and click handlers are attached by ButterKnife.bind in
 * onCreateView, so every handler and setter relies on that call having run. The two CallScreenView
 * setters write duration and status text into their own text views.
 */
package com.ellanix.tng.consumer.view.modern.call;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ellanix.tng.consumer.R;
import com.ellanix.tng.consumer.zygote.presenter.fragment.ZygoteFragment;

public class CallScreenFragment extends ZygoteFragment implements CallScreenView {

  /**
   * Holds the digits typed so far; the dial-pad handlers, backspace and the call buttons all read
   * or rewrite it.
   */
  @BindView(R.id.DTMFTextView)
  public TextView mDTMFTextView;
  @BindView(R.id.textViewNumber)
  public TextView mNumTextView;
  @BindView(R.id.textViewStatus)
  public TextView mStatusTextView;
  @BindView(R.id.textViewDuration)
  public TextView mDurationTextView;

  private CallScreenPresenter presenter;

  @OnClick(R.id.buttonNumber1)
  public void onClickBtnNum1() {
    sendDTMFAndAppendView("1");
  }

  @OnClick(R.id.buttonNumber2)
  public void onClickBtnNum2() {
    sendDTMFAndAppendView("2");
  }

  @OnClick(R.id.buttonNumber3)
  public void onClickBtnNum3() {
    sendDTMFAndAppendView("3");
  }

  @OnClick(R.id.buttonNumber4)
  public void onClickBtnNum4() {
    sendDTMFAndAppendView("4");
  }

  @OnClick(R.id.buttonNumber5)
  public void onClickBtnNum5() {
    sendDTMFAndAppendView("5");
  }

  @OnClick(R.id.buttonNumber6)
  public void onClickBtnNum6() {
    sendDTMFAndAppendView("6");
  }

  @OnClick(R.id.buttonNumber7)
  public void onClickBtnNum7() {
    sendDTMFAndAppendView("7");
  }

  @OnClick(R.id.buttonNumber8)
  public void onClickBtnNum8() {
    sendDTMFAndAppendView("8");
  }

  @OnClick(R.id.buttonNumber9)
  public void onClickBtnNum9() {
    sendDTMFAndAppendView("9");
  }

  @OnClick(R.id.buttonNumberZero)
  public void onClickBtnNumZero() {
    sendDTMFAndAppendView("0");
  }

  @OnClick(R.id.buttonSharp)
  public void onClickButtonSharp() {
    sendDTMFAndAppendView("#");
  }

  @OnClick(R.id.buttonStar)
  public void onClickButtonStar() {
    sendDTMFAndAppendView("*");
  }

  @OnClick(R.id.buttonPlus)
  public void onClickButtonPlus() {
    sendDTMFAndAppendView("+");
  }

  @OnClick(R.id.buttonEndCall)
  public void onClickButtonEndCall() {
  }


  @OnClick(R.id.buttonHold)
  public void onClickButtonHold() {
  }

  @OnClick(R.id.buttonSpeaker)
  public void onClickButtonSpeaker() {
  }

  @OnClick(R.id.buttonMute)
  public void onClickButtonMute() {
  }

  @OnClick(R.id.buttonCallOffNet)
  public void onClickButtonCall() {
    // Clears the typed entry so the next key press starts a fresh sequence; the on-net handler
    // below does the same.
    mDTMFTextView.setText("");
  }

  @OnClick(R.id.buttonCallOnNet)
  public void onClickButtonCallOnNet() {
    mDTMFTextView.setText("");
  }

  @OnClick(R.id.buttonBackspace)
  public void onClickBackspace() {
    //remove last char;
    CharSequence input = mDTMFTextView.getText();
    // Guards the empty case, where subSequence(0, -1) would throw; empty text is simply set back
    // unchanged. Example: "12#" has length 3, so subSequence(0, 2) leaves "12".
    if (input.length() > 0) {
      input = input.subSequence(0, input.length() - 1);
    }
    mDTMFTextView.setText(input);
  }

  /**
   * Every dial-pad handler funnels through here: the character is shown first, then the same
   * one-character string is handed to sendDTMF.
   */
  public void sendDTMFAndAppendView(String text) {
    mDTMFTextView.append(text);
    sendDTMF(text);
  }

  public void sendDTMF(String num) {
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    readCallIdFromArguments();
  }

  private void readCallIdFromArguments() {
    Bundle args = getArguments();
    if (args != null) {
      args.getString("KEY_CALL_ID");
    }
  }

  @Override
  public View onCreateView(final View daggerView, final LayoutInflater inflater,
      @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
    // Binding fills the four TextView fields and attaches the click handlers on the view passed
    // in, which is then returned unchanged; before this runs those fields are null.
    ButterKnife.bind(this, daggerView);
    return daggerView;
  }


  @Override
  protected int getLayoutId() {
    return R.layout.fragment_call_screen;
  }

  @Override
  protected String getNavigationScope() {
    return "CallScreenFragment";
  }

  /**
   * Needs onCreateView to have bound the views first, or mDurationTextView is still null;
   * setStatusTextView below has the same precondition.
   */
  @Override
  public void setDurationTextView(CharSequence charSequence) {

    mDurationTextView.setText(charSequence);
  }

  @Override
  public void setStatusTextView(CharSequence charSequence) {

    mStatusTextView.setText(charSequence);
  }
}
