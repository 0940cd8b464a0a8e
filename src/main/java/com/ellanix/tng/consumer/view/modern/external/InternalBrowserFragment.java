/*
 * In-app browser with a toolbar showing a lock icon and the current URL, plus close, refresh,
 * back, forward and home buttons bound with ButterKnife. The start URL comes from the arguments
 * and is loaded by GET, or by POST as UTF-8 bytes when post parameters are given; home repeats
 * that first load. Web links load inside the WebView, tel: links open the dialer, mailto: links
 * open a send chooser, and other schemes get the default handling. The same "Android" JavaScript
 * bridge as the external browser answers a stored request and closes the screen, and third-party
 * cookies are accepted from Lollipop on. readArguments runs in onCreate and the views are bound in
 * onCreateView, both before onWebViewReady loads.
 */
package com.ellanix.tng.consumer.view.modern.external;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.domain.sinodynamic.tng.consumer.constants.CommonPaths;
import com.domain.sinodynamic.tng.consumer.util.TextUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellanix.tng.base.view.BaseFragmentView;
import com.ellanix.tng.base.view.BrowserView;
import com.ellanix.tng.base.view.bridge.Answerable;
import com.ellanix.tng.base.view.bridge.BridgeAnswer;
import com.ellanix.tng.base.view.fragment.OrdinaryWebViewFragment;
import com.ellanix.tng.consumer.R;
import com.ellanix.tng.consumer.navigation.Navigator;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import timber.log.Timber;

public class InternalBrowserFragment extends OrdinaryWebViewFragment {

	String urlToLoad = null;
	String postParams = null;
	/**
	 * Filled by ButterKnife.bind in onCreateView; they stay null until then, so the page callbacks
	 * and loadInitialUrl rely on the view already being created.
	 */
	@BindView(R.id.imageLock)
	public ImageView mImageLock;

	@BindView(R.id.tvUrl)
	public TextView     mTvUrl;


	@Override
	protected void configureWebView(WebView webView) {
		super.configureWebView(webView);
		//noinspection ConstantConditions
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				boolean flag = true;

				String url = request.getUrl().toString();

				// Web pages load in place; dial and mail links go to other apps
				if (url.startsWith("http:") || url.startsWith("https:")) {
					// Returning false lets the WebView load http and https pages itself.
					flag = false;
				} else if (url.startsWith("tel:")) {
					// ACTION_DIAL opens the dialer with the number filled in without placing a
					// call, and the true result keeps the WebView from trying to load the tel:
					// URL.
					Intent intent = new Intent("android.intent.action.DIAL", Uri.parse(url));
					startActivity(intent);
				} else if (url.startsWith("mailto:")) {
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("application/octet-stream");
					intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
							android.net.MailTo.parse(url).getTo()
					});

					startActivity(intent);
				} else {
					flag = super.shouldOverrideUrlLoading(view, request);
				}

				return flag;
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				// The lock is shown only for URLs starting with "https"; INVISIBLE keeps its space
				// so the URL text does not shift.
				mImageLock.setVisibility(url.startsWith("https") ? View.VISIBLE : View.INVISIBLE);
				mTvUrl.setText(url);
			}

		});

		webView.setWebChromeClient(new WebChromeClient());

		addJavaScriptInterface(new BaseExternalBrowserJavascriptInterface(mainHandler, this,this), "Android");

		// Pages can set cookies for other domains, which some embedded logins and payment flows
		// rely on.
		setAcceptThirdPartyCookies(webView);
	}





	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readArguments();
	}

	@Override
	protected void onWebViewReady(WebView webView) {
		super.onWebViewReady(webView);
		loadInitialUrl();
	}
	/**
	 * Shared by onWebViewReady and the home button, so home repeats the original POST when
	 * parameters were given rather than issuing a GET.
	 */
	protected void loadInitialUrl() {
		if (TextUtils.isEmpty(postParams))
		{
			loadUrl(urlToLoad);
		}
		else
		{
			postUrl(urlToLoad, postParams);
		}
		// Shows the start URL at once; onPageStarted later replaces it with the URL actually
		// loading.
		mTvUrl.setText(urlToLoad);
	}

	@Override
	public void postUrl(final String url, final String params) {
		Timber.d("loadUrl: %s, params: %s", url, params);
		webView.postUrl(url, params.getBytes(Charset.forName("UTF-8")));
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
		return "InternalBrowserFragment";
	}

	protected Navigator createNavigator() {
		return Navigator.getInstance(navigatorResProvider);
	}

	protected void showErrorPage() {
		Timber.d("callOnHandleWebViewResourceError");
		webView.loadUrl("file://" + new File(CommonPaths.DEFAULT_404 + "/index.html").getPath());
	}


	@Override
	protected int getLayoutId() {
		// The layout holds the WebView together with the toolbar views and buttons bound in this
		// class.
		return R.layout.fragment_intetnal_web_view;
	}

	@Override
	public View onCreateView(View contentView, LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
	Bundle savedInstanceState) {
		super.onCreateView(contentView, inflater, container, savedInstanceState);
		// Binds the @BindView fields and @OnClick handlers against contentView after the parent
		// class has set it up.
		ButterKnife.bind(this, contentView);
		return contentView;
	}



	/**
	 * Same bridge as in ExternalBrowserFragment, except it casts fragmentView to
	 * InternalBrowserFragment, so it works only when given this fragment.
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
					// isOwnPage accepts urlToLoad; the back press below runs either way.
					if(null!=answerable && "1".equals(answerable.getRequest().getRequestCode()) && ((InternalBrowserFragment) fragmentView).isOwnPage(((InternalBrowserFragment) fragmentView).urlToLoad)) {

						Intent intent = new Intent();
						intent.putExtra("KEY_NATIVE_ON_BACK_PARAMS", status);
						answerable.answerRequest(new BridgeAnswer("RESULT_OK").setData(intent));

					}
					browserView.callActivitySuperOnBackPressed();
				}


			});
		}

		@JavascriptInterface
		public void callTopupResult(String result) {
			Timber.d("Result: %s", result);

			final String params = parseJqueryParams(result);

			mainHandler.post(new Runnable() {
				@Override
				public void run() {

					Answerable answerable = fragmentView.getStoredAnswerable();
					Timber.d("Answerable : %s", answerable);
					if(null!=answerable && "1".equals(answerable.getRequest().getRequestCode()) && ((InternalBrowserFragment) fragmentView).isOwnPage(((InternalBrowserFragment) fragmentView).urlToLoad)) {

						Intent intent = new Intent();
						intent.putExtra("KEY_NATIVE_ON_BACK_PARAMS", params);
						answerable.answerRequest(new BridgeAnswer("RESULT_OK").setData(intent));

					}
					browserView.callActivitySuperOnBackPressed();

				}
			});
		}

		/**
		 * Builds "key=value" pairs joined by "&" from a JSON object of strings in HashMap order;
		 * null, empty or malformed input leaves the result as "".
		 */
		private String parseJqueryParams(String result) {
			Gson gson = new Gson();
			HashMap<String, String> extraParams = new HashMap<String, String>();
			String jqueryParam = "";
			try {
				extraParams = gson.fromJson(result, new TypeToken<HashMap<String, String>>() {}.getType());
				for (Iterator<Map.Entry<String, String>> it = extraParams.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry<String, String> entry = it.next();
					jqueryParam += entry.getKey() + "=" + entry.getValue();
					if (it.hasNext()) {
						jqueryParam += "&";
					}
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

	@OnClick(R.id.imageButtonClose)
	public void onClickCloseButton(View view) {
		// Closing goes through the activity's back handling, the same route as the system back
		// key.
		activity.onBackPressed();
	}

	@OnClick(R.id.imageButtonRefresh)
	public void onClickRefreshButton(View view) {
		Timber.d("onClickRefreshButton");
		webView.reload();
	}
	@OnClick(R.id.imageButtonBack)
	public void onClickBackButton(View view) {
		webView.goBack();
	}

	@OnClick(R.id.imageButtonForward)
	public void onClickForwardButton(View view) {
		webView.goForward();
	}

	@OnClick(R.id.imageButtonHome)
	public void onClickHomeButton(View view) {
		// Reloads the start URL, repeating the POST when parameters were given, rather than
		// walking back through history.
		loadInitialUrl();
	}

	/**
	 * CookieManager.setAcceptThirdPartyCookies exists only from API 21, so older versions are left
	 * unchanged.
	 */
	public final void setAcceptThirdPartyCookies(WebView webView) {
		//noinspection ConstantConditions
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
	}

}
