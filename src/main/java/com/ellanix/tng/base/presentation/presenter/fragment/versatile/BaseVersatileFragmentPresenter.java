/*
 * Binds the generic bridged web-view fragment presenter to concrete types: ErrorCodeHandler for
 * errors, BaseWebViewFragment as the fragment view and WVJBBrowserView as the browser view.
 */
package com.ellanix.tng.base.presentation.presenter.fragment.versatile;

import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeHandler;
import com.ellanix.tng.base.presentation.presenter.fragment.ZygoteBridgedWebViewFragmentPresenter;
import com.ellanix.tng.base.view.WVJBBrowserView;
import com.ellanix.tng.base.view.fragment.BaseWebViewFragment;

public class BaseVersatileFragmentPresenter
        extends ZygoteBridgedWebViewFragmentPresenter<ErrorCodeHandler, BaseWebViewFragment, WVJBBrowserView> {

    /**
     * Hands the browser view, fragment view and error handler straight to the superclass and keeps
     * no state of its own.
     */
    public BaseVersatileFragmentPresenter(WVJBBrowserView view, BaseWebViewFragment BaseFragmentView, ErrorCodeHandler errorCodeHandler) {
        super(view, BaseFragmentView, errorCodeHandler);
    }
}
