package com.ellanix.tng.base.presentation.presenter.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Base64;

import com.data.ellanix.tng.consumer.cache.FileManager;
import com.data.ellanix.tng.consumer.cache.HybridCache;
import com.data.ellanix.tng.consumer.cache.PermanentStorage;
import com.data.ellanix.tng.consumer.crypto.FingerPrintHelper;
import com.data.ellanix.tng.consumer.executor.MainThreadScheduler;
import com.data.ellanix.tng.consumer.listener.PrintAPIResultGenericListener;
import com.data.ellanix.tng.consumer.model.ActivityResultListener;
import com.data.ellanix.tng.consumer.source.BaseRepoFactory;
import com.data.ellanix.tng.consumer.subscriber.GoldenAPISessionSubscriber;
import com.data.ellanix.tng.consumer.util.Tools;
import com.domain.sinodynamic.tng.consumer.function.Action00;
import com.domain.sinodynamic.tng.consumer.interactor.DefaultSubscriber;
import com.domain.sinodynamic.tng.consumer.interactor.InjectableAPIUseCase;
import com.domain.sinodynamic.tng.consumer.interactor.StubSubscriber;
import com.domain.sinodynamic.tng.consumer.interactor.listener.APIResultGenericListener;
import com.domain.sinodynamic.tng.consumer.interactor.listener.DoNothingListener;
import com.domain.sinodynamic.tng.consumer.interfacee.ResultListener;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.IBaseNotificationPayload;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.NotificationPayloadTag;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.io.Pair;
import com.domain.sinodynamic.tng.consumer.model.rerevamp.menu.control.MenuControl;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.domain.sinodynamic.tng.consumer.util.TextUtils;
import com.domain.sinodynamic.tng.consumer.util.generic.ObjKeys;
import com.gzsll.jsbridge.WVJBWebView;
import com.dradatro.libpciframework.PCIFramework;
import com.ellanix.tng.base.events.DownloadComplete;
import com.ellanix.tng.base.m800.rpc.InAppNotificationPayloadImpl;
import com.ellanix.tng.base.m800.rpc.RPCMetaImpl;
import com.ellanix.tng.base.m800.rpc.RPCServants;
import com.ellanix.tng.base.navigation.ConciseNavigator;
import com.ellanix.tng.base.navigation.NavigationCommands;
import com.ellanix.tng.base.navigation.NavigationControl;
import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeHandler;
import com.ellanix.tng.base.view.WVJBBrowserView;
import com.ellanix.tng.base.view.bridge.BridgeRequest;
import com.ellanix.tng.base.view.fragment.BaseWebViewFragment;
import com.ellanix.tng.base.view.jsbridge.MyWVJBHandler;
import io.card.payment.CreditCard;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import rx.Observable;

import timber.log.Timber;

public class ZygoteBridgedWebViewFragmentPresenter<T extends ErrorCodeHandler, B extends BaseWebViewFragment, K extends WVJBBrowserView> extends BaseWebViewFragmentPresenter<T, B, K> {
    private static final String BRIDGE_REQUEST_CODE_SCAN_RESULT_KEY = "BRIDGE_REQUEST_CODE_SCAN_RESULT";

    private BaseRepo baseRepo = BaseRepoFactory.getFactory().generate(BaseRepoFactory.AppRepoMode.NORMAL);

    private String currentUrl;

    private FingerPrintHelper fingerPrintHelper;
    private LinkedList<Action00> pendingActions = new LinkedList<>();
    private boolean apiRequested = false;

    private float lastPosition = -1f;

    private void openFragment(String uuid, String queryString, String transitionType, Integer transitionFlag, Integer transitionFlagBack, boolean isCustom, boolean isParallel) {
        String action = "REPLACE".equals(transitionType) ? "POP_AND_ADD" : "ADD_FRAGMENT";
        ConciseNavigator conciseNavigator = (ConciseNavigator) ((BaseWebViewFragment)fragmentView).getNavigator();
        Bundle args = new Bundle();

        // if remote file, keep the uuid as is (as URL).
        if (!uuid.startsWith("http")) {
            uuid = new File(cache.getRootFolder(), uuid).getAbsolutePath();
        }
        // querystring from web
        if (!TextUtils.isEmpty(queryString)) {
            Uri.Builder builder = Uri.parse(uuid).buildUpon();
            Uri queryUri = Uri.parse("xx?" + queryString);
            for (String param : queryUri.getQueryParameterNames()) {
                builder.appendQueryParameter(param, queryUri.getQueryParameter(param));
            }
            uuid = builder.build().toString();
        }
        args.putString("KEY_URL_TO_BE_LOADED", uuid);
        args.putString("KEY_CUSTOM_MENU_KEY", currentUrl);
        currentUrl = null;

        if (isCustom) {
            conciseNavigator.toVersatile(new NavigationCommands(new NavigationControl().setAction(action).setFragmentArgument(args)
                .setBridgeRequest(new BridgeRequest("1")).
                        setAnswerPullableReceiver(fragmentView).setDoRequestForAnswer(true).setTransitionFlag(transitionFlag).setTransitionFlagBack(transitionFlagBack)));
        } else {
            conciseNavigator.toScanThingsFragment(new NavigationCommands(new NavigationControl().setAction(action).setFragmentArgument(args)
                    .setBridgeRequest(new BridgeRequest("1")).
                            setAnswerPullableReceiver(fragmentView).setDoRequestForAnswer(true).setTransitionFlag(transitionFlag).setTransitionFlagBack(transitionFlagBack)));
        }
    }

    private void respondMenuControlError(MenuControl menuControl, WVJBWebView.WVJBResponseCallback callback) {
        JSONObject jsonObject = buildResponse(false, "E0002", false).first;
        callback.callback(jsonObject.toString());
    }

    private MenuControl getMenuControl(String uuid) {
        MenuControl menuControl = null;
        try {
            if (uuid == null) {
                menuControl = null;
            } else {
                menuControl = cache.getObj(ObjKeys.KEY_MENU_CONTROL_MAP).get(uuid);
            }
        } catch (Exception e) {
            // ignore;
        }

        return menuControl;
    }

    protected void registerHkidHandler() {
        mBrowserView.registerHandlerForWebView("test1", new WVJBWebView.WVJBHandler() {
            @Override
            public void request(Object data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("test1");
                File file = PCIFramework.getInstance().getFileAccordingToType("hkid");
                try {
                    byte[] bytes = new FileManager().readBytesFromInputStream(new FileInputStream(file));
                    String base64 = Base64.encodeToString(bytes, Base64.DEFAULT);
                    new FileManager().writeToFile(new File(PermanentStorage.getInstance().getTNGConsumerDir(), "hkid_base64.txt"), base64);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void registerFakeGcmMessageHandler() {
        mBrowserView.registerHandlerForWebView("fakeGCMMessageCall", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("fakGcmMessageCall");
                try {
                    Long delayDuration = data.getLong("delay");

                   final  Observable<String> observable = Observable.just("a");
                    observable.delay(delayDuration, TimeUnit.MILLISECONDS)
                            .observeOn(MainThreadScheduler.getInstance().getScheduler())
                            .subscribeOn(MainThreadScheduler.getInstance().getScheduler())
                            .subscribe(new StubSubscriber<String>() {
                                @Override
                                public void onCompleted() {
                                    super.onCompleted();
                                    Timber.d("fakeGCMMessageCall call in Observable thread: %s", Thread.currentThread());
                                    String realDataString = Tools.readAssetFile(activity, "MockGCMCallData.json");

                                    Intent intent = new Intent();
                                    intent.putExtra("message", realDataString);

                                    ServantManager.getManager().getServant(RPCServants.RPC_ENGINE)
                                            .handle(intent, new RPCMetaImpl(), new ResultListener<Throwable>() {
                                        @Override
                                        public void onResult(boolean success, Throwable obj) {
                                            Timber.d("messageUpdate success: %s", success);

                                        }
                                    });

                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    protected void registerPushReceivedHandler() {
        mBrowserView.registerHandlerForWebView("callOnPushReceived", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                callOnPushReceivedInWeb(new InAppNotificationPayloadImpl("{\"any\": \"things\"}"));
            }
        });
    }

    protected void registerAddCalendarEventHandler() {
        mBrowserView.registerHandlerForWebView("addCalendarEvent", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("addCalendarEvent: %s", data.toString());
                addCalendarEvent(data, callback);
            }
        });

    }

    private void addCalendarEvent(JSONObject data, final WVJBWebView.WVJBResponseCallback callback) {
        fragmentView.registerActivityResultListener(new ActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                boolean rtn = false;

                if (11 == requestCode) {
                    if (resultCode == Activity.RESULT_OK) {
                        callback.callback("{\"status\": \"success\"}");
                    } else {
                        JSONObject jsonObject  = buildResponse(false,
                                "E0002", false).first;
                        callback.callback(jsonObject.toString());
                    }
                    rtn = true;
                }

                return rtn;
            }

            @Override
            public boolean removeOnDoneSomething() {
                return false;
            }
        });
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        try {
            intent.putExtra(CalendarContract.Events.TITLE, data.isNull("title") ? "" : data.getString("title"));
            intent.putExtra(CalendarContract.Events.DESCRIPTION, data.isNull("description") ? "" : data.getString("description"));
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, data.isNull("beginTime") ? "" : data.getString("beginTime"));
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, data.isNull("endTime") ? "" : data.getString("endTime"));
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, data.isNull("location") ? "" : data.getString("location"));
            intent.putExtra(CalendarContract.Events.RRULE, "FREQ=YEARLY");

            intent.putExtra("visibility", false);
            intent.putExtra("hasAlarm", false);
            intent.putExtra("allowedReminders", false);
            intent.putExtra("hasAlarm", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((BaseWebViewFragment) fragmentView).startActivityForResult(intent, 11);
    }

    private DefaultSubscriber<APIResultEntity> createGoldenSubscriber() {

        return new GoldenAPISessionSubscriber() {
            @Override
            public APIResultGenericListener<APIResultEntity> buildAPIGenericListener() {
                return new PrintAPIResultGenericListener<>();
            }
        };
    }

    protected void setupHandlers() {
    }

    /**
     * call js
     */
    public void callOnMotionShakeDetected() {
        Timber.d("callOnMotionShakeDetected");
        mBrowserView.callJSHandler("onMotionShakeDetected");
    }

    public void callWebViewUpdateLanguage() throws JSONException, NullPointerException {
        JSONObject jsonObject = new JSONObject();
        String langCode = cache.getStr("KEY_LANGUAGE_PREF");
        String lang = langCode == null ? "en" : langCode.toLowerCase();
        jsonObject.put("language", cache.setLangFileMap(lang));
        callJSUpdateLanguage(jsonObject.toString());
    }


    public void callScanResult(String code) {
        JSONObject output = new JSONObject();
        try {
            output.put("code", code);
            Timber.d("mBrowserView.callJSHandlerWithData(\"scanResult\", output.toString()) : %s", output.toString());
            mBrowserView.callJSHandlerWithData("scanResult", output.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void callJSUpdateLanguage(String json) throws JSONException {
        mBrowserView.callJSHandlerWithData("updateLanguage", json);
    }

    public void callOnResume(String params) {
        Timber.d("mBrowserView.callJSHandler(\"onResume\") params: %s", params);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("params", params);
            mBrowserView.callJSHandlerWithData("onResume", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void callTakeDocPhotoCallback(String imageType) {
        Timber.d("callTakeDocPhotoCallback status: %s", imageType);
        String data = String.format("{\"status\": \"%s\"}", imageType);
        mBrowserView.callJSHandlerWithCallback("takeDocPhotoCallback", data, new WVJBWebView
                .WVJBResponseCallback() {
            @Override
            public void callback(Object data) {

            }
        });
    }

    public void callOnOTPReceived(String code) {
        String data = String.format("{\"OTP\": \"%s\"}", code);
        mBrowserView.callJSHandlerWithCallback("onOTPReceived", data, new WVJBWebView
                .WVJBResponseCallback() {
            @Override
            public void callback(Object data) {

            }
        });

    }

    public void callDownloadComplete(DownloadComplete msgBean) {
        if (msgBean == null) {
            mBrowserView.callJSHandlerWithData("downloadComplete", "{\"status\": \"" + "fail"
                    + "\", \"versionKey\": null}");
            return;
        }
        String versionKey = msgBean.getDownloadLinkOrKey();
        JSONObject jsonObject = new JSONObject();
        try {
            String status = msgBean.isStatus() ? "success" : "fail";
            jsonObject.put("status", status);
            jsonObject.put("versionKey", versionKey);
            mBrowserView.callJSHandlerWithData("downloadComplete", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            mBrowserView.callJSHandlerWithData("downloadComplete", "{\"status\": \"" + "fail"
                    + "\", \"versionKey\": null}");
        }

    }

    public void callWebViewOpenOCRCallback(CreditCard creditCard, boolean finished, boolean
            canceled) {
        JSONObject jsonObject = new JSONObject();
        try {
            String status;
            String cardNumber;
            String expiryMonth;
            String expiryYear;
            String holderName;
            if (creditCard != null) {
                cardNumber = creditCard.cardNumber;
                expiryMonth = creditCard.expiryMonth == 0 ? "" : String.valueOf(creditCard
                        .expiryMonth);
                expiryYear = creditCard.expiryYear == 0 ? "" : String.valueOf(creditCard
                        .expiryYear);
                holderName = TextUtils.isEmpty(creditCard.cardholderName) ? "" : creditCard
                        .cardholderName;
            } else {
                cardNumber = null;
                expiryMonth = null;
                expiryYear = null;
                holderName = null;
                finished = false;
            }
            status = finished ? "success" : canceled ? "cancel" : "fail";
            jsonObject.put("status", status);

            jsonObject.put("creditCardNumber", cardNumber);
            jsonObject.put("expiryMonth", expiryMonth == null ? JSONObject.NULL : expiryMonth);
            jsonObject.put("expiryYear", expiryYear == null ? JSONObject.NULL : expiryYear);
            jsonObject.put("holderName", holderName == null ? JSONObject.NULL : holderName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String json = jsonObject.toString();
        Timber.d("callWebViewOpenOCRCallback creditCard: %s", creditCard);
        mBrowserView.callJSHandlerWithData("openOCRCallback", json);
    }

    public void callWebViewUpdateBalance(String json) {
        mBrowserView.callJSHandlerWithData("updateBalance", json);
    }

    public void callWebViewShowErrorDialog(String json) {
        mBrowserView.callJSHandlerWithData("showErrorDialog", json);
    }

    public void callWebViewUpdateUnreadMsg(String json) {
        mBrowserView.callJSHandlerWithData("updateUnreadMsg", json);
    }

    public void callWebViewUpdateUnreadTxHsty(String json) {
        mBrowserView.callJSHandlerWithData("updateUnreadTxHsty", json);
    }

    public void callWebViewOnBack() {
        mBrowserView.callJSHandler("onBack");
    }

    public void callOnNetworkChange(boolean isOnline) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("isOnline", isOnline);
            mBrowserView.callJSHandlerWithData("onNetworkChange", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (isOnline && apiRequested) {
            Timber.d("Update cert info");
            String[] certiInfo = (String[])HybridCache.getInstance().getObj(ObjKeys.KEY_CONTENT_REAL_INFO);
            if (certiInfo != null) {
            } else {
                createGetCertInfoFlow().execute(new GoldenAPISessionSubscriber() {
                    @Override
                    public APIResultGenericListener<APIResultEntity> buildAPIGenericListener() {
                        return new DoNothingListener<APIResultEntity>() {
                            @Override
                            public void onException(Throwable e) {
                                super.onException(e);
                            }

                            @Override
                            public void onCompleted() {
                                super.onCompleted();
                            }

                        };
                    }
                });
            }
        }
    }

    public void callOnForeground() {
        Timber.d("mBrowserView.callJSHandler(\"onForeground\")");

        mBrowserView.callJSHandler("onForeground");
    }

    public void callOnBackground() {
        mBrowserView.callJSHandler("onBackground");
    }

    public void callOnPushReceivedSafely(final IBaseNotificationPayload message) {
        Action00 action = new Action00() {

            @Override
            public void call() {
                ZygoteBridgedWebViewFragmentPresenter.this.callOnPushReceivedInWeb(message);
            }
        };

        if (mBrowserView.isWebViewReady()) {
            action.call();
        } else {
            pendingActions.add(action);
        }
    }

    public void callJSActionSafely(Action00 action) {
        if (mBrowserView.isWebViewReady()) {
            action.call();
        } else {
            pendingActions.add(action);
        }
    }

    private void callOnPushReceivedInWeb(IBaseNotificationPayload message) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("payload", new JSONObject(message.getJsonPayload()));
            jsonObject.put("fromBackground", NotificationPayloadTag.VALUE_TRUE.equals(message.getMetaTag
                    ("KEY_IS_TRIGGERED_ACTION")));
            Timber.d("callOnPushReceived: %s", jsonObject.toString());
            mBrowserView.callJSHandlerWithCallback("onPushReceived", jsonObject.toString(),
                    new WVJBWebView
                    .WVJBResponseCallback() {
                        @Override
                        public void callback(Object data) {
                            Timber.d("callback from onPushReceived: %s", data);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public String constructResponseForReturnFile(String filePath, String fileContent) {
        String response;
        if (TextUtils.isEmpty(filePath) && TextUtils.isEmpty(fileContent)) {
            response = "{\"status\": \"fail\"}";
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                if (!TextUtils.isEmpty(filePath)) {
                    jsonObject.put("path", filePath);
                } else {
                    jsonObject.put("data", fileContent);
                }
                response = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                response = "{\"path\": null}";
            }
        }
        return response;

    }

    public void callWebViewReturnFile(final String filePath, String fileContent) {
        String response = constructResponseForReturnFile(filePath, fileContent);
        Timber.d("callWebViewReturnFile path: %s fileData: %s response: %s", filePath, fileContent != null ? fileContent.substring(0, Math.min(100, fileContent.length())) : null, response != null ? response.substring(0, Math.min(10, response.length())) : null);
        mBrowserView.callJSHandlerWithCallback("returnFile", response, new WVJBWebView
                .WVJBResponseCallback() {
            @Override
            public void callback(Object data) {
                Timber.d("callWebViewReturnFile callback: %s", data);
            }
        });
    }

    protected Pair<JSONObject, JSONObject> getEnvInfoPair() {
        Pair<JSONObject, JSONObject> resultPair = buildResponse(false, "E0001", true);

        try {
            JSONObject data = resultPair.second;
            String appName = activity.getString(com.ellanix.tng.base.R.string.app_name);
            if (appName.contains("(REG)")) {
                data.put("env", "REG");
            } else {
                String name = baseRepo.ndkGetDomainName();
                data.put("env", name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultPair;
    }

    protected Pair<JSONObject, JSONObject> buildResponse(boolean success, String errCode, boolean buildData) {
        JSONObject resJson = new JSONObject();
        try {
            resJson.put("status", success ? "success" : "fail");
            resJson.put("errorCode", errCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject data = new JSONObject();
        if (buildData) {
            data = new JSONObject();
            try {
                resJson.put("data", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new Pair<JSONObject, JSONObject>(resJson, data);
    }

    protected InjectableAPIUseCase createApiUseCase(String apiName) {
        InjectableAPIUseCase apiUseCase = new InjectableAPIUseCase(BaseRepoFactory.getFactory().generate
                (BaseRepoFactory.AppRepoMode.NORMAL),
                apiName, jobExecutor, mainThreadScheduler);
        return apiUseCase;
    }

    // Maps a transition type from the web side to a navigation transition flag.
    private int mapTransitionFlag(int callType) {
        int transition = 2;
        switch (callType) {
            case 0:
            case 1:
                break;
            case 2:
                transition = 1;
                break;
            case 3:
                transition = 4;
                break;
            case 4:
                transition = 3;
                break;
            default:
                transition = 0;
                break;
        }
        return transition;
    }
}
