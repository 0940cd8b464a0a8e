// Stand-in for com.gzsll.jsbridge.WVJBWebViewClient of the Android WebViewJavascriptBridge port
// (no Maven artifact serves it): gives each finished page the bridge script of WVJBWebView, then
// delivers the messages native sent before the page was ready.
package com.gzsll.jsbridge;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WVJBWebViewClient extends WebViewClient {

    protected final WVJBWebView webView;

    public WVJBWebViewClient(WVJBWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        webView.onPageLoading();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webView.evaluateJavascript(WVJBWebView.BRIDGE_JS, null);
        webView.onBridgeInjected();
    }
}
