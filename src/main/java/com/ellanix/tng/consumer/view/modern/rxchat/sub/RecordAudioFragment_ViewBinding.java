/*
 * Connects RecordAudioFragment's @BindView fields to the views in its layout. ButterKnife.bind
 * finds this class from the target's class name plus _ViewBinding, the constructor assigns each
 * field, and the instance is returned as the Unbinder that later clears them. Only one unbind per
 * binding is allowed.
 */
package com.ellanix.tng.consumer.view.modern.rxchat.sub;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ellanix.tng.consumer.R;

public class RecordAudioFragment_ViewBinding implements Unbinder {
  private RecordAudioFragment target;

  /**
   * Each lookup finds the view by id under source and casts it, throwing an exception that names
   * the field if the view is missing or of another type, so a layout mismatch fails at binding
   * rather than as a later null.
   */
  @UiThread
  public RecordAudioFragment_ViewBinding(RecordAudioFragment target, View source) {
    this.target = target;

    target.mStopWatchTextView = Utils.findRequiredViewAsType(source, R.id.textViewStopWatch, "field 'mStopWatchTextView'", TextView.class);
    target.mReminderTextView = Utils.findRequiredViewAsType(source, R.id.textViewReminder, "field 'mReminderTextView'", TextView.class);
    target.mAudioActionLeftImageView = Utils.findRequiredViewAsType(source, R.id.imageViewAudioActionLeft, "field 'mAudioActionLeftImageView'", ImageView.class);
    target.mAudioActionRightImageView = Utils.findRequiredViewAsType(source, R.id.imageViewAudioActionRight, "field 'mAudioActionRightImageView'", ImageView.class);
    target.mAudioButtonBaseImageView = Utils.findRequiredViewAsType(source, R.id.imageViewAudioButtonBase, "field 'mAudioButtonBaseImageView'", ImageView.class);
    target.mAudioButtonMiddleImageView = Utils.findRequiredViewAsType(source, R.id.imageViewAudioButtonMiddle, "field 'mAudioButtonMiddleImageView'", ImageView.class);
    target.mAudioButtonIconImageView = Utils.findRequiredViewAsType(source, R.id.imageViewAudioButtonIcon, "field 'mAudioButtonIconImageView'", ImageView.class);
    target.mInvisibleContainer = Utils.findRequiredViewAsType(source, R.id.invisibleController, "field 'mInvisibleContainer'", ControllerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target reference is dropped before the fields are cleared, so a second call sees null
    // and throws instead of repeating the work.
    RecordAudioFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field releases the fragment's hold on the old view hierarchy, so those views
    // can be collected while the fragment itself lives on.
    target.mStopWatchTextView = null;
    target.mReminderTextView = null;
    target.mAudioActionLeftImageView = null;
    target.mAudioActionRightImageView = null;
    target.mAudioButtonBaseImageView = null;
    target.mAudioButtonMiddleImageView = null;
    target.mAudioButtonIconImageView = null;
    target.mInvisibleContainer = null;
  }
}
