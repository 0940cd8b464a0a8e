/*
 * Binds AttachmentFragment's fields to its layout. The constructor finds the recycler view and the
 * cancel button in the inflated source and fails if either is missing or has the wrong type. It
 * routes cancel clicks to onClickButtonCancel through a debouncing listener, and unbind undoes all
 * of this.
 */
package com.ellanix.tng.consumer.view.modern.rxchat.attachment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ellanix.tng.consumer.R;

public class AttachmentFragment_ViewBinding implements Unbinder {
  private AttachmentFragment target;

  private View cancelButtonView;

  @UiThread
  public AttachmentFragment_ViewBinding(final AttachmentFragment target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.buttonCancel, "field 'mCancelButton' and method 'onClickButtonCancel'");
    target.mCancelButton = Utils.castView(view, R.id.buttonCancel, "field 'mCancelButton'", Button.class);
    // Kept so that unbind can remove the click listener from the same view.
    cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickButtonCancel(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AttachmentFragment target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mCancelButton = null;

    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
  }
}
