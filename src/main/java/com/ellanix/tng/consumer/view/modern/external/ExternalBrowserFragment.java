/*
 * Shows a URL given in the fragment arguments in a WebView, loading it by GET or, when post
 * parameters are supplied, by POST. Every link is routed back through the fragment's own loadUrl,
 * mixed content is blocked from Lollipop on, and failures of the main page replace it with a
 * bundled 404 page. A JavaScript bridge named "Android" lets the page close the view or report a
 * top-up result; both post to the main thread, answer a stored bridge request whose code is "1"
 * when isOwnPage accepts urlToLoad, and then perform the activity's super back press.
 * readArguments runs in onCreate so urlToLoad and postParams are set before onWebViewReady loads.
 */
package com.ellanix.tng.consumer.view.modern.external;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.domain.sinodynamic.tng.consumer.constants.CommonPaths;
import com.domain.sinodynamic.tng.consumer.util.TextUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellanix.tng.base.view.BaseFragmentView;
import com.ellanix.tng.base.view.BrowserView;
import com.ellanix.tng.base.view.bridge.Answerable;
import com.ellanix.tng.base.view.bridge.BridgeAnswer;
import com.ellanix.tng.base.view.fragment.OrdinaryWebViewFragment;
import com.ellanix.tng.consumer.navigation.Navigator;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import timber.log.Timber;

public class ExternalBrowserFragment extends OrdinaryWebViewFragment {

	/**
	 * Both stay null when the fragment has no arguments or the keys are missing.
	 */
	String urlToLoad = null;
	String postParams = null;

	@Override
	protected void configureWebView(WebView webView) {
		super.configureWebView(webView);
		//noinspection ConstantConditions
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// MIXED_CONTENT_NEVER_ALLOW stops an https page from loading http subresources; the
			// setting only exists from API 21, hence the version check.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				// Returning true tells the WebView not to load the link itself, so each navigation
				// goes through the fragment's loadUrl instead.
				loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				Timber.d("onReceivedError: %s Error: %s", request.getUrl(), error.toString());
				// Only a failed top-level page is replaced; a broken image or script inside a
				// page, or a missing favicon, leaves the page on screen.
				if (request.isForMainFrame() && !request.getUrl().toString().contains("favicon.ico"))
				{
					showErrorPage();
				}
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse
					errorResponse) {
				// Reached for HTTP error statuses such as 404 or 500, filtered the same way as
				// network errors.
				super.onReceivedHttpError(view, request, errorResponse);
				Timber.d("onReceivedHttpError: %s Error: %s", request.getUrl(), errorResponse.getReasonPhrase());
				if (request.isForMainFrame() && !request.getUrl().toString().contains("favicon.ico"))
				{
					showErrorPage();
				}
			}
		});

		webView.setWebChromeClient(new WebChromeClient());

		// The fragment is passed as both the BrowserView and the BaseFragmentView, and page
		// scripts reach the bridge as window.Android.
		addJavaScriptInterface(new BaseExternalBrowserJavascriptInterface(mainHandler, this,this), "Android");
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readArguments();
	}

	@Override
	protected void onWebViewReady(WebView webView) {
		super.onWebViewReady(webView);
		// An empty or null postParams means a plain GET of urlToLoad; otherwise the same URL is
		// requested by POST with those parameters.
		if (TextUtils.isEmpty(postParams))
		{
			loadUrl(urlToLoad);
		}
		else
		{
			postUrl(urlToLoad, postParams);
		}
	}

	protected void readArguments() {
		if (getArguments() != null)
		{
			urlToLoad = getArguments().getString("KEY_URL_TO_BE_LOADED");
			postParams = getArguments().getString("KEY_URL_POST_PARAM");
		}
	}

	@Override
	protected String getNavigationScope() {
		return "ExternalBrowserFragment";
	}

	protected Navigator createNavigator() {
		return Navigator.getInstance(navigatorResProvider);
	}

	protected void showErrorPage() {
		Timber.d("callOnHandleWebViewResourceError");
		webView.loadUrl("file://" + new File(CommonPaths.DEFAULT_404 + "/index.html").getPath());
	}

	/**
	 * WebView calls these bridge methods on a background thread, so each one posts its UI work to
	 * mainHandler.
	 */
	public static final class BaseExternalBrowserJavascriptInterface {

		private Handler mainHandler;
		private BrowserView browserView;
		private BaseFragmentView fragmentView;

		public BaseExternalBrowserJavascriptInterface(Handler mainHandler, BrowserView browserView,BaseFragmentView fragmentView) {
			this.mainHandler = mainHandler;
			this.browserView = browserView;
			this.fragmentView = fragmentView;
		}

		@JavascriptInterface
		public void closeWebview(final String status) {
			Timber.d("close window status: %s", status);
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					Answerable answerable = fragmentView.getStoredAnswerable();
					Timber.d("Answerable : %s", answerable);
					// The answer is sent only when a stored request exists, its code is "1" and
					// isOwnPage accepts urlToLoad; the cast requires fragmentView to be an
					// ExternalBrowserFragment.
					if(null!=answerable && "1".equals(answerable.getRequest().getRequestCode()) && ((ExternalBrowserFragment) fragmentView).isOwnPage(((ExternalBrowserFragment) fragmentView).urlToLoad)) {

						Intent intent = new Intent();
						intent.putExtra("KEY_NATIVE_ON_BACK_PARAMS", status);
						answerable.answerRequest(new BridgeAnswer("RESULT_OK").setData(intent));

					}
					// Runs whether or not an answer was sent, so closing the page always leaves
					// the screen.
					browserView.callActivitySuperOnBackPressed();
				}


			});
		}

		@JavascriptInterface
		public void callTopupResult(String result) {
			Timber.d("Result: %s", result);

			// Parsed on the calling thread before posting, so the Runnable only captures the
			// finished string.
			final String params = parseJqueryParams(result);

			mainHandler.post(new Runnable() {
				@Override
				public void run() {

					Answerable answerable = fragmentView.getStoredAnswerable();
					Timber.d("Answerable : %s", answerable);
					if(null!=answerable && "1".equals(answerable.getRequest().getRequestCode()) && ((ExternalBrowserFragment) fragmentView).isOwnPage(((ExternalBrowserFragment) fragmentView).urlToLoad)) {

						Intent intent = new Intent();
						intent.putExtra("KEY_NATIVE_ON_BACK_PARAMS", params);
						answerable.answerRequest(new BridgeAnswer("RESULT_OK").setData(intent));

					}
					browserView.callActivitySuperOnBackPressed();

				}
			});
		}

		/**
		 * Turns a JSON object of string pairs into key=value pairs joined by "&", e.g.
		 * {"a":"1","b":"2"} gives "a=1&b=2" or "b=2&a=1", since the order follows HashMap
		 * iteration; values are not URL-encoded.
		 */
		private String parseJqueryParams(String result) {
			Gson gson = new Gson();
			HashMap<String, String> extraParams = new HashMap<String, String>();
			String jqueryParam = "";
			try {
				// For null or empty input Gson returns null, and the entrySet call then throws;
				// the catch leaves the result as "" in that case and for malformed JSON.
				extraParams = gson.fromJson(result, new TypeToken<HashMap<String, String>>() {}.getType());
				for (Iterator<Map.Entry<String, String>> it = extraParams.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry<String, String> entry = it.next();
					jqueryParam += entry.getKey() + "=" + entry.getValue();
					if (it.hasNext()) {
						jqueryParam += "&";
					}
					// Removing each entry after use empties the local map but does not change the
					// string built.
					it.remove();
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			Timber.d("JqueryParam: %s", jqueryParam);
			return jqueryParam;
		}
	}

}
