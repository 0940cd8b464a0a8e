package com.ellanix.tng.base.view.jsbridge.web.view.client;

import com.gzsll.jsbridge.WVJBWebView;
import com.gzsll.jsbridge.WVJBWebViewClient;

/**
 * The bridge's web view client that the app's fragments extend; the bridge set-up on each page
 * comes from WVJBWebViewClient.
 */
public class CustomWebViewClient extends WVJBWebViewClient {
    public CustomWebViewClient(WVJBWebView webView) {
        super(webView);
    }
}
