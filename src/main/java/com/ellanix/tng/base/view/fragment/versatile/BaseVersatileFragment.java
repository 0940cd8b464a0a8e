/*
 * Hosts a bridged web page as a fragment and connects it to app events. onCreate reads the
 * fragment arguments and builds the presenter, which later registers the bridge handlers once the
 * web view is configured. Connectivity, foreground and background changes are forwarded to that
 * presenter. IM payloads and new chat messages go to the inherited bridge presenter as push
 * notifications. The page clients send marked links to an external browser and re-run setupWebView
 * after legacy load errors or some local-page titles. The chat subscription lives only between
 * onResume and onPause.
 */
package com.ellanix.tng.base.view.fragment.versatile;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.domain.sinodynamic.tng.consumer.interfacee.m800.IBaseNotificationPayload;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.im.IMTextMessage;
import com.domain.sinodynamic.tng.consumer.model.im.event.ChatMessageEvent;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.gzsll.jsbridge.WVJBWebViewClient;
import com.ellanix.tng.base.m800.MsgServants;
import com.ellanix.tng.base.m800.rpc.InAppNotificationPayloadImpl;
import com.ellanix.tng.base.m800.very.simple.VerySimpleMessenger;
import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeHandler;
import com.ellanix.tng.base.presentation.presenter.fragment.versatile.BaseVersatileFragmentPresenter;
import com.ellanix.tng.base.view.activity.BaseActivity;
import com.ellanix.tng.base.view.bridge.BridgeAnswer;
import com.ellanix.tng.base.view.fragment.AnimatedZygoteBridgedWebViewFragment;
import com.ellanix.tng.base.view.jsbridge.MyWVJBWebView;
import com.ellanix.tng.base.view.jsbridge.web.view.client.CustomWebViewClient;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

import timber.log.Timber;

public abstract class BaseVersatileFragment extends AnimatedZygoteBridgedWebViewFragment{
    private BaseVersatileFragmentPresenter versatilePresenter;
    protected String customMenuKey;
    /**
     * Starts empty and is returned as the navigation scope until setOMIName replaces it.
     */
    private String  omiName = "";
    private String pathToBeLoaded;
    private boolean veryFirstFragment = false;

    private Subscription chatMessageSubscription;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // configureWebView calls versatilePresenter, so versatilePresenter has to exist before the web view is
        // configured.
        versatilePresenter = new BaseVersatileFragmentPresenter(this,this, new ErrorCodeHandler(this));
        // stopCounting fills pathToBeLoaded, veryFirstFragment and customMenuKey from the
        // arguments; with no arguments they keep their defaults (null, false, null).
        stopCounting();
    }

    @Override
    public void onBeingTop() {
        super.onBeingTop();
        Timber.d("onBeingTop: %s", customMenuKey);
        ((BaseActivity)activity()).sendGA(customMenuKey);
    }

    @Override
    protected void dispatchFragmentResult(BridgeAnswer bridgeAnswer) {
        super.dispatchFragmentResult(bridgeAnswer);
        Timber.d("onFragmentResult: %s",bridgeAnswer);
        // The caller's params are stored only when an answer with an Intent comes back; a missing
        // KEY_NATIVE_ON_BACK_PARAMS extra is passed on as null.
        if(bridgeAnswer!= null && bridgeAnswer.getData()!=null){
            presenter.setParamsForOnResume(bridgeAnswer.getData().getStringExtra("KEY_NATIVE_ON_BACK_PARAMS"));
        }
    }

    @Override
    protected WVJBWebViewClient createWebViewClient(){
        return new CustomWebViewClient(webView){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The transition is scheduled 1000 ms ahead, and only when hasAnimated reports
                // true.
                if(BaseVersatileFragment.this.hasAnimated()){
                    BaseVersatileFragment.this.scheduleTransition(1000);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                Timber.d("onReceivedError Old errorCode:%d description:%s failingUrl:%s ",errorCode,description,failingUrl);
                BaseVersatileFragment.this.setupWebView();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The marker is removed from the URL before parsing, so a URL ending in
                // ?a=1&OpenExternalWebBrowser opens as ?a=1.
                if(url.contains("&OpenExternalWebBrowser")){
                    Uri externalUri = Uri.parse(url.replace("&OpenExternalWebBrowser",""));
                    String scheme = externalUri.getScheme();
                    if("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)){
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, externalUri);
                        // Clearing the component and selector lets the system pick any browsable
                        // activity for the http or https URI.
                        webIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        webIntent.setComponent(null);
                        webIntent.setSelector(null);
                        BaseVersatileFragment.this.context().startActivity(webIntent);
                    }
                    // Any marked URL is consumed here, so one with another scheme is neither
                    // opened outside nor loaded in the web view.
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
    }

    @Override
    protected WebChromeClient createWebChromeClient() {
        return new WebChromeClient(){

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Timber.d("onReceivedTitle :%s for url : %s",title,view.getUrl());
                // setupWebView is re-run only for a non-empty title on a non-http(s) page whose
                // title lacks "index" in any case, and only below Android M.
                if(!TextUtils.isEmpty(title) && !view.getUrl().startsWith("http://") && !view.getUrl().startsWith("https://") && !title.toLowerCase().contains("index") && Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                    BaseVersatileFragment.this.setupWebView();
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks page console output as handled, so WebChromeClient does not
                // log it itself.
                return true;
            }
        };
    }

    @Override
    protected void configureWebView(MyWVJBWebView webView) {
        super.configureWebView(webView);
        // Runs after the base configuration, so the handlers are registered on a fully set-up web
        // view.
        versatilePresenter.registerAllHandler();
    }

    @Override
    protected String getNavigationScope() {
        return omiName;
    }

    @Override
    public void onConnectivityChanged(boolean isAvailable) {

        Timber.d("onConnectivityChanged connected: %s",isAvailable);
        versatilePresenter.callOnNetworkChange(isAvailable);
    }

    @Override
    public void onActivityBecomeForeground() {
        Timber.d("onActivityBecomeForeground");
        versatilePresenter.callOnForeground();
    }

    @Override
    public void onActivityBecomeBackground() {
        Timber.d("onActivityBecomeBackground");
        versatilePresenter.callOnBackground();
    }


    //IM SDK listeners
    @Override
    public boolean onMessage(IBaseNotificationPayload baseNotificationPayload) {
        Timber.d("onMessage: %s",baseNotificationPayload);
        this.getZygoteBridgedWebViewFragmentPresenter().callOnPushReceivedSafely(baseNotificationPayload);
        // True is returned for every payload after it has been forwarded to the page.
        return true;
    }

    /**
     * Returns this so the call can be chained while the fragment is set up.
     */
    public BaseVersatileFragment setOMIName(String omiName) {
        this.omiName = omiName;
        return this;
    }

    protected void stopCounting() {
        // Keys that are missing leave pathToBeLoaded and customMenuKey null and veryFirstFragment
        // false.
        if(getArguments()!=null){
            Bundle arg = this.getArguments();
            pathToBeLoaded = arg.getString("KEY_URL_TO_BE_LOADED");
            veryFirstFragment = arg.getBoolean("KEY_VERY_FIRST_FRAGMENT",false);
            customMenuKey = arg.getString("KEY_CUSTOM_MENU_KEY",null);
        }
    }

    public boolean isVeryFirstFragment(){return veryFirstFragment;}

    public String getPathToBeLoaded(){return pathToBeLoaded;}



    @Override
    public void onResume() {
        super.onResume();
        // The null check stops a second subscription from being added on repeated resumes; onPause
        // clears the field so the next resume subscribes again.
        if(chatMessageSubscription==null){
            subscribeToChatMessages(ServantManager.getManager()
                    .getServant(MsgServants.VERY_SIMPLE_MESSENGER)
                    .getNewIMMessageEventObs());

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(chatMessageSubscription!=null){
            chatMessageSubscription.unsubscribe();
            chatMessageSubscription = null;
        }
    }

    private void subscribeToChatMessages(Observable<ChatMessageEvent> observable) {
        // Drops any earlier subscription so only one listener feeds the page at a time.
        if(chatMessageSubscription!=null){
            chatMessageSubscription.unsubscribe();
            chatMessageSubscription = null;
        }

        // All work happens in doOnNext, and the bare subscribe() call starts the stream.
        chatMessageSubscription = observable.doOnNext(new Action1<ChatMessageEvent>() {
            @Override
            public void call(ChatMessageEvent chatMessageEvent) {
                Timber.d("ChatMessage Event Push: %s",chatMessageEvent) ;
                // Forwards only new incoming messages from others while this fragment is on top,
                // and only when the container ID lacks "TnG@sino".
                if(ChatMessageEvent.EventType.NEW_INCOMING.equals(chatMessageEvent.getEventType())
                        && BaseVersatileFragment.this.isOnTop()
                        && !chatMessageEvent.getIMMessage().sendFromMyself()
                        && !chatMessageEvent.getIMMessage().getContainerID().contains("TnG@sino")){
                    VerySimpleMessenger verySimpleMessenger = ServantManager.getManager().getServant(MsgServants.VERY_SIMPLE_MESSENGER);
                    JSONObject object = new JSONObject();
                    try {
                        object.put("msgType",chatMessageEvent.getIMMessage().getContentType().toString());
                        object.put("tngNumber",verySimpleMessenger.extractIDFromJid(chatMessageEvent.getIMMessage().getSenderID()));
                        // msg carries the text only for IMTextMessage; other content types send
                        // null.
                        object.put("msg",chatMessageEvent.getIMMessage() instanceof IMTextMessage?((IMTextMessage)chatMessageEvent.getIMMessage()).getStrMessage():null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    // The wrapper marks the notification as coming from app "IM" and nests the
                    // message fields under data; each JSONException is only printed, so a failed
                    // put leaves the object partly filled.
                    JSONObject innerJSONObject = new JSONObject();
                    try {
                        innerJSONObject.put("title", (Object) null);
                        innerJSONObject.put("push", (Object) null);
                        innerJSONObject.put("app","IM");
                        innerJSONObject.put("code", (Object) null);
                        innerJSONObject.put("template", (Object) null);
                        innerJSONObject.put("redirect", (Object) null);
                        innerJSONObject.put("data",object);
                        innerJSONObject.put("callBack", (Object) null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The wrapper is serialized and sent down the same presenter path that
                    // onMessage uses.
                    BaseVersatileFragment.this.getZygoteBridgedWebViewFragmentPresenter().callOnPushReceivedSafely(new InAppNotificationPayloadImpl(innerJSONObject.toString()));
                }
            }
        }).subscribe();
    }
}
