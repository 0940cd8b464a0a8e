/*
 * Extends the browser view with a WVJB JavaScript bridge: named handlers, calls to JavaScript
 * handlers with optional data and a response callback, a web view readiness check, and access to
 * the fragment event dispatcher.
 */
package com.ellanix.tng.base.view;

import com.gzsll.jsbridge.WVJBWebView;

public interface WVJBBrowserView extends BrowserView
{
	public void     registerHandlerForWebView(final String handlerName, final WVJBWebView.WVJBHandler handler);

	FragmentEventDispatcher  getFragmentEventDispatcher();

	void callJSHandler(String handlerName);

    void callJSHandlerWithData(String handlerName, Object data);

    void callJSHandlerWithCallback(String handlerName, Object data, WVJBWebView.WVJBResponseCallback callback);

    boolean isWebViewReady();
}
