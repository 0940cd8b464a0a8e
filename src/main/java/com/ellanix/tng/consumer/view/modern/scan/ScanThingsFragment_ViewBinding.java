/*
 * Binds the fragment's two RelativeLayout fields to views found by id under the given root, and
 * nulls them on unbind. Because target is cleared on the first unbind, a second call throws
 * IllegalStateException.
 */
package com.ellanix.tng.consumer.view.modern.scan;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ellanix.tng.consumer.R;

public class ScanThingsFragment_ViewBinding implements Unbinder {
  private ScanThingsFragment target;

  @UiThread
  public ScanThingsFragment_ViewBinding(ScanThingsFragment target, View source) {
    this.target = target;

    // The quoted field description is used in the error raised when the required view cannot be
    // bound.
    target.scannerContainer = Utils.findRequiredViewAsType(source, R.id.scannerContainer, "field 'scannerContainer'", RelativeLayout.class);
    target.frameContainer = Utils.findRequiredViewAsType(source, R.id.frameContainer, "field 'frameContainer'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ScanThingsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scannerContainer = null;
    target.frameContainer = null;
  }
}
