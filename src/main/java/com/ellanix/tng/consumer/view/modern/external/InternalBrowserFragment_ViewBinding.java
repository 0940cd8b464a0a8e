/*
 * Connects an InternalBrowserFragment to its inflated layout. The constructor stores the lock
 * image and URL text view in the fragment's fields. It then gives five buttons debounced click
 * listeners that call the fragment's close, refresh, back, forward and home handlers. unbind may
 * run only once: it clears those fields and detaches every listener.
 */
package com.ellanix.tng.consumer.view.modern.external;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ellanix.tng.consumer.R;

public class InternalBrowserFragment_ViewBinding implements Unbinder {
  private InternalBrowserFragment target;

  /**
   * Each button view is kept so that unbind can remove its listener later.
   */
  private View viewClose;

  private View viewRefresh;

  private View viewBack;

  private View viewForward;

  private View viewHome;

  @UiThread
  public InternalBrowserFragment_ViewBinding(final InternalBrowserFragment target, View source) {
    this.target = target;

    View view;
    // A missing id or wrong view type fails here during construction, not later at first use.
    target.mImageLock = Utils.findRequiredViewAsType(source, R.id.imageLock, "field 'mImageLock'", ImageView.class);
    target.mTvUrl = Utils.findRequiredViewAsType(source, R.id.tvUrl, "field 'mTvUrl'", TextView.class);
    view = Utils.findRequiredView(source, R.id.imageButtonClose, "method 'onClickCloseButton'");
    viewClose = view;
    // DebouncingOnClickListener collapses rapid repeated taps into one doClick call, so a double
    // tap cannot fire the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCloseButton(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.imageButtonRefresh, "method 'onClickRefreshButton'");
    viewRefresh = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickRefreshButton(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.imageButtonBack, "method 'onClickBackButton'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBackButton(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.imageButtonForward, "method 'onClickForwardButton'");
    viewForward = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickForwardButton(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.imageButtonHome, "method 'onClickHomeButton'");
    viewHome = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickHomeButton(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    InternalBrowserFragment target = this.target;
    // Clearing target first makes a second unbind call throw instead of running over the views
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImageLock = null;
    target.mTvUrl = null;

    // Removing each listener drops the anonymous listener's reference to the fragment, so the
    // views no longer keep it reachable.
    viewClose.setOnClickListener(null);
    viewClose = null;
    viewRefresh.setOnClickListener(null);
    viewRefresh = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
    viewForward.setOnClickListener(null);
    viewForward = null;
    viewHome.setOnClickListener(null);
    viewHome = null;
  }
}
