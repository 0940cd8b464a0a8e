/*
 * Hosts a plain WebView, with no JavaScript bridge, in a fragment. onCreateView takes the root
 * already inflated by the base class, finds the view and configures it, and onActivityCreated then
 * calls the onWebViewReady hook. Pages load at once through loadUrl or as a form post through
 * postUrl. isOwnPage compares the shown page's origin with the ones the fragment knows.
 */
package com.ellanix.tng.base.view.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.data.ellanix.tng.consumer.net.MyNDK;
import com.domain.sinodynamic.tng.consumer.interfacee.BackPressHandler;
import com.ellanix.tng.base.R;
import com.ellanix.tng.base.navigation.ZygoteNavigator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import timber.log.Timber;

public abstract class OrdinaryWebViewFragment<T extends ZygoteNavigator> extends BaseWebViewFragment<T, WebView> {
    protected WebView webView;
    protected View rootView;
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(View root,LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView=root;
        webView = (WebView) rootView.findViewById(R.id.webView);
        configureWebView(webView);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onWebViewReady(webView);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_ordinary_web_view;
    }

    protected void onWebViewReady(WebView webView) {

    }

    @Override
    protected void setupWebView() {
        // Only reapplies the base configuration to the same view; no page is loaded.
        configureWebView(webView);
    }

    @Override
    public void loadUrl(String url) {
        Timber.d("loadUrl: %s", url);
        webView.loadUrl(url);
    }

    /**
     * True when the shown page is one of the app's own: a local file, or a page with the origin of
     * the URL that the app opened here or of the wallet server. Only these may answer the request
     * that opened the browser.
     */
    protected boolean isOwnPage(String openedUrl) {
        // String.valueOf turns a null URL into the text null, which parses with no scheme or host
        // and so fails every check below.
        Uri page = Uri.parse(String.valueOf(webView.getUrl()));
        if ("file".equals(page.getScheme())) {
            return true;
        }
        for (String own : new String[]{openedUrl, MyNDK.getApiDomain()}) {
            Uri origin = Uri.parse(String.valueOf(own));
            if (page.getHost() != null && page.getHost().equalsIgnoreCase(origin.getHost())
                    && String.valueOf(page.getScheme()).equals(origin.getScheme()) && page.getPort() == origin.getPort()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onFailToLoadWebResource() {

    }

    public void postUrl(String url, String postParam) {
        // The post parameters may carry credentials, so they are not logged
        Timber.d("loadUrl: %s", url);
        // Drops the first three characters and puts DO= in their place with the rest URL-encoded,
        // so DO=a b becomes DO=a+b; input under three characters throws.
        String encode = postParam.substring(3);
        try {
            postParam = "DO=" + URLEncoder.encode(encode, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        webView.postUrl(url, postParam.getBytes());
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void addJavaScriptInterface(Object obj, String interfaceName) {
        webView.addJavascriptInterface(obj, interfaceName);
    }

    @Override
    public Bitmap captureScreenFromWebView() {
        final Picture picture = webView.capturePicture();
        // Draws the whole page at two bytes a pixel, so the bitmap grows with page length.
        Bitmap b = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas();

        c.setBitmap(b);
        picture.draw(c);
        return b;
    }

    /**
     * The host activity must implement BackPressHandler, or the cast throws ClassCastException.
     */
    @Override
    public void callActivitySuperOnBackPressed() {
        ((BackPressHandler) activity).superOnBackPressed();
    }
}
