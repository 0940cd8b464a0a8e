/*
 * Extends the base fragment for screens built around a WebView subtype. onCreate adds a web
 * presenter after the base setup, and subclasses use it to download and unpack versioned content.
 * Subclasses supply setupWebView.
 */
package com.ellanix.tng.base.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebView;

import com.ellanix.tng.base.navigation.ZygoteNavigator;
import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeHandler;
import com.ellanix.tng.base.presentation.presenter.fragment.BaseWebViewFragmentPresenter;
import com.ellanix.tng.base.view.BaseFragmentView;
import com.ellanix.tng.base.view.BrowserView;

public abstract class BaseWebViewFragment<T extends ZygoteNavigator, W extends WebView> extends BaseFragment<T> implements BrowserView {


    protected abstract void setupWebView();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate, so downloadUnzipVersion needs onCreate to have run.
        webPresenter = new BaseWebViewFragmentPresenter<>(this, this,
                new ErrorCodeHandler(this) {
                });
    }

    private BaseWebViewFragmentPresenter<ErrorCodeHandler, BaseFragmentView, BrowserView> webPresenter;

    protected void downloadUnzipVersion(String version, String url, String fileUrl,
                                        BaseWebViewFragmentPresenter.OnZipDownloadedListener onZipDownloadedListener) {
        // Argument order differs from this method's own: the presenter takes url, fileUrl, then
        // version.
        webPresenter.downloadUnzipUpdateVersion(url, fileUrl, version, onZipDownloadedListener);
    }

    protected void configureWebView(W webView) {
        // Turns on JavaScript for the given view.
        webView.getSettings().setJavaScriptEnabled(true);
    }

}
