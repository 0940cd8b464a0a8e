/*
 * Hosts a JavaScript-bridge web view in a fragment and wires it into the fragment lifecycle.
 * onCreateView takes the root from the base class, finds the bridge view and installs a web view
 * client and a chrome client built by the subclass factories. onActivityCreated then runs the
 * configure hook, onWebViewReady and onWebViewAttached, in that order. The call helpers let any
 * thread invoke JavaScript handlers by moving onto the main looper first, and back presses walk
 * the web history before being passed on.
 */
package com.ellanix.tng.base.view.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.gzsll.jsbridge.WVJBWebView;
import com.gzsll.jsbridge.WVJBWebViewClient;
import com.ellanix.tng.base.R;
import com.ellanix.tng.base.navigation.ZygoteNavigator;
import com.ellanix.tng.base.view.jsbridge.MyWVJBWebView;

public abstract class BridgedWebViewFragment<T extends ZygoteNavigator, W extends MyWVJBWebView, C extends WVJBWebViewClient> extends BaseWebViewFragment {
    protected W    webView;
    protected View rootView;
    /**
     * Bound to the main looper when the fragment is built, so the call helpers below can post to
     * the UI thread from any thread.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    @SuppressWarnings("unchecked")
    @Override
    protected void configureWebView(WebView webView) {
        // Routes the base class's WebView-typed configuration call into setupWebView, whose super
        // call runs the base configuration directly and so does not come back here.
        setupWebView((W) webView);
    }

    @Override
    @NonNull
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The layout must hold this id; setupWebView runs at once, so the clients exist before
        // onActivityCreated.
        webView = (W) rootView.findViewById(R.id.myMVJBWebView);
        setupWebView(webView);
        return rootView;
    }

    @Override
    public Bitmap captureScreenFromWebView() {
        Picture picture = webView.capturePicture();
        // ARGB_4444 takes two bytes a pixel, so a 1080 by 4000 page needs 8,640,000 bytes; a zero
        // width or height makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_4444);

        Canvas c = new Canvas();
        c.setBitmap(b);
        picture.draw(c);
        return b;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Given a W argument, this picks the W overload, which is an empty hook here, not the
        // WebView one above.
        configureWebView(webView);
        onWebViewReady(webView);
        onWebViewAttached(webView);
    }

    /**
     * Runs once the web view is configured, before onWebViewAttached: subclasses register their
     * own handlers here.
     */
    protected void onWebViewReady(W webView) {
    }

    /**
     * Runs once the web view is configured and its handlers registered: subclasses load their
     * first page here.
     */
    protected void onWebViewAttached(W webView) {
    }

    /**
     * Installs fresh clients on the web view and shows the error page.
     */
    @Override
    protected void setupWebView() {
        setupWebView(webView);
        loadErrorPage();
    }

    protected void loadErrorPage() {
    }

    protected abstract C createWebViewClient();

    protected abstract WebChromeClient createWebChromeClient();

    /**
     * Hook for subclass configuration, called from onActivityCreated after the clients are
     * installed.
     */
    protected void configureWebView(W webView) {

    }

    protected void setupWebView(W webView) {
        super.configureWebView(webView);

        // Each call builds new clients, so a rerun through setupWebView() replaces the earlier
        // ones.
        C wvjbWebViewClient = createWebViewClient();
        webView.setWebViewClient(wvjbWebViewClient);
        WebChromeClient webChromeClient = createWebChromeClient();
        webView.setWebChromeClient(webChromeClient);
    }

    @Override
    public void loadUrl(final String url) {
        // The load runs on the UI thread half a second later; calls made together load in the
        // order they were made.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        }, 500);
    }

    @Override
    public void onFailToLoadWebResource() {
    }

    //region A helper method

    @SuppressWarnings("unchecked")
    protected void registerHandlerForWebView(String handlerName, WVJBWebView.WVJBHandler handler) {
        webView.registerHandler(handlerName, handler);
    }

    protected void callJSHandler(final String handlerName) {
        // WebView calls must happen on the UI thread: run now if already there, otherwise post,
        // which keeps posted calls in call order.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            doCallJSHandler(handlerName);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    doCallJSHandler(handlerName);
                }
            });
        }
    }

    /**
     * Kept apart from the thread switch so subclasses can change the actual call alone.
     */
    protected void doCallJSHandler(String handlerName) {
        webView.callHandler(handlerName);
    }

    protected void callJSHandlerWithData(final String handlerName, final Object data) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            doCallJSHandlerWithData(handlerName, data);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    doCallJSHandlerWithData(handlerName, data);
                }
            });
        }
    }

    protected void doCallJSHandlerWithData(String handlerName, Object data) {
        webView.callHandler(handlerName, data);
    }

    protected void callJSHandlerWithCallback(final String handlerName, final Object data, final WVJBWebView.WVJBResponseCallback callback) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            doCallJSHandlerWithCallback(handlerName, data, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    doCallJSHandlerWithCallback(handlerName, data, callback);
                }
            });
        }
    }

    protected void doCallJSHandlerWithCallback(String handlerName, Object data, WVJBWebView.WVJBResponseCallback callback) {
        webView.callHandler(handlerName, data, callback);
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void addJavaScriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    //endregion

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bridged_web_view;
    }

    @Override
    public boolean onBackPressed() {
        // True tells the caller the press went back one page; false leaves the press to the
        // caller.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
