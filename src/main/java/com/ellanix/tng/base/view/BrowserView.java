/*
 * Web view host contract: URL loading, JavaScript interfaces, load-failure reporting, screen
 * capture and back-press pass-through.
 */
package com.ellanix.tng.base.view;

import android.graphics.Bitmap;

public interface BrowserView
{
	void callActivitySuperOnBackPressed();
	void	    addJavaScriptInterface(Object object, String name);
	void			loadUrl(String url);
	void			onFailToLoadWebResource();
	Bitmap			captureScreenFromWebView();
}
