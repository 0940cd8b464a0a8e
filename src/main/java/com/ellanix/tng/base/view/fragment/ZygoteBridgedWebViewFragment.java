/*
 * Adds a presenter to the bridged web view fragment and exposes the fragment to it as a
 * WVJBBrowserView. The presenter is built in onCreate, with this fragment as both its fragment and
 * its view plus an error-code handler, so it exists before any view callback. The JavaScript call
 * helpers are overridden only to make them public. Back presses and top-of-stack events go to the
 * presenter.
 */
package com.ellanix.tng.base.view.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.domain.sinodynamic.tng.consumer.interfacee.BackPressHandler;
import com.gzsll.jsbridge.WVJBWebView;
import com.gzsll.jsbridge.WVJBWebViewClient;
import com.ellanix.tng.base.navigation.ZygoteNavigator;
import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeHandler;
import com.ellanix.tng.base.presentation.presenter.fragment.ZygoteBridgedWebViewFragmentPresenter;
import com.ellanix.tng.base.view.FragmentEventDispatcher;
import com.ellanix.tng.base.view.WVJBBrowserView;
import com.ellanix.tng.base.view.jsbridge.MyWVJBWebView;

public abstract class ZygoteBridgedWebViewFragment<T extends ZygoteNavigator, W extends MyWVJBWebView, C extends WVJBWebViewClient> extends BridgedWebViewFragment<T, W, C> implements WVJBBrowserView {
    protected   ZygoteBridgedWebViewFragmentPresenter<ErrorCodeHandler, BaseWebViewFragment, WVJBBrowserView> presenter;
    public static final int REQUEST_ALL_PERMISSION =44;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ZygoteBridgedWebViewFragmentPresenter<ErrorCodeHandler, BaseWebViewFragment, WVJBBrowserView>(this, this, new ErrorCodeHandler(this));
    }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onBeingTop() {
        super.onBeingTop();
        // The presenter is made in onCreate, so this must not run earlier.
        presenter.onBeingTop();
    }

    @Override
    public FragmentEventDispatcher getFragmentEventDispatcher() {
        // The host activity must implement FragmentEventDispatcher, or this cast throws.
        return ((FragmentEventDispatcher) activity);
    }

    /**
     * Widens the protected helper to public with no change in behaviour, as do the three below.
     */
    @Override
    public void registerHandlerForWebView(String handlerName, WVJBWebView.WVJBHandler handler) {
        super.registerHandlerForWebView(handlerName, handler);
    }

    @Override
    public void callJSHandler(String handlerName) {
        super.callJSHandler(handlerName);
    }

    @Override
    public void callJSHandlerWithData(String handlerName, Object data) {
        super.callJSHandlerWithData(handlerName, data);
    }

    @Override
    public void callJSHandlerWithCallback(final String handlerName, final Object data, final WVJBWebView.WVJBResponseCallback callback) {
        super.callJSHandlerWithCallback(handlerName, data, callback);
    }

    public ZygoteBridgedWebViewFragmentPresenter<ErrorCodeHandler, BaseWebViewFragment, WVJBBrowserView> getZygoteBridgedWebViewFragmentPresenter() {
        return presenter;
    }

    @Override
    public void callActivitySuperOnBackPressed() {
        ((BackPressHandler) activity).superOnBackPressed();
    }

    @Override
    public boolean onBackPressed() {
        // Always reports the press as handled, so the base class's web-history check is not used;
        // the presenter decides what the press does.
        presenter.callWebViewOnBack();
        return true;
    }


}
