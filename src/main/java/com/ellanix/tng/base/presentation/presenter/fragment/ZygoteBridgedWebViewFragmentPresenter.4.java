package com.ellanix.tng.base.presentation.presenter.fragment;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import com.data.ellanix.tng.consumer.crypto.FingerPrintHelper;
import com.data.ellanix.tng.consumer.listener.PrintAPIResultGenericListener;
import com.data.ellanix.tng.consumer.source.BaseRepoFactory;
import com.data.ellanix.tng.consumer.subscriber.GoldenAPISessionSubscriber;
import com.data.ellanix.tng.consumer.subscriber.session.APIResultSession;
import com.data.ellanix.tng.consumer.util.TNGVersionMgr;
import com.domain.sinodynamic.tng.consumer.constants.TNGPrepackageInfo;
import com.domain.sinodynamic.tng.consumer.exception.NoSuchKeyException;
import com.domain.sinodynamic.tng.consumer.function.Action00;
import com.domain.sinodynamic.tng.consumer.interactor.DownloadFileUseCase;
import com.domain.sinodynamic.tng.consumer.interactor.GenCRC32;
import com.domain.sinodynamic.tng.consumer.interactor.StubSubscriber;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.HandleJSCallGetCache;
import com.domain.sinodynamic.tng.consumer.interactor.listener.APIResultGenericListener;
import com.domain.sinodynamic.tng.consumer.interactor.listener.DoNothingListener;
import com.domain.sinodynamic.tng.consumer.interactor.rerevamp.SplashFlow;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.IBaseNotificationPayload;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.NotificationPayloadStore;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.io.Pair;
import com.domain.sinodynamic.tng.consumer.other.AppBuildConfig;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.domain.sinodynamic.tng.consumer.subscriber.APIGenericSubscriber;
import com.domain.sinodynamic.tng.consumer.util.TextUtils;
import com.gzsll.jsbridge.WVJBWebView;
import com.ellanix.tng.base.m800.MsgServants;
import com.ellanix.tng.base.model.jsbridge.CallbackWrapperInMainThreadImpl;
import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeHandler;
import com.ellanix.tng.base.view.WVJBBrowserView;
import com.ellanix.tng.base.view.bridge.Answerable;
import com.ellanix.tng.base.view.bridge.BridgeAnswer;
import com.ellanix.tng.base.view.fragment.BaseWebViewFragment;
import com.ellanix.tng.base.view.jsbridge.MyWVJBHandler;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import timber.log.Timber;

public class ZygoteBridgedWebViewFragmentPresenter<T extends ErrorCodeHandler, B extends BaseWebViewFragment, K extends WVJBBrowserView>
        extends BaseWebViewFragmentPresenter<T, B, K> {

    private static final String BRIDGE_REQUEST_CODE_SCAN_RESULT_KEY = "BRIDGE_REQUEST_CODE_SCAN_RESULT";

    private static final String FINISH_ACTIVITY_ON_SAVE_KEY = "finishActivityOnSaveCompleted";
    private FingerPrintHelper fingerPrintHelper;
    private BaseRepo baseRepo = BaseRepoFactory.getFactory().generate(BaseRepoFactory.AppRepoMode.NORMAL);
    private LinkedList<Action00> pendingActions = new LinkedList<>();
    private ServantManager servantManager = ServantManager.getManager();
    private boolean finishActivityOnSaveCompleted = false;
    private float originalBrightness = -1.0F;

    protected void registerImageCacheHandler() {
        browserView.registerHandlerForWebView("imageCache", new MyWVJBHandler() {
            @Override
            public void request(JSONObject jsonObject, final WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("imageCache: %s", jsonObject.toString());
                try {
                    String downloadLink = jsonObject.getString("downloadLink");
                    String savePath = jsonObject.getString("savePath");
                    String fileName = jsonObject.getString("fileName");
                    final File target = new File(new File(cache.getRootFolder(),savePath), fileName);
                    if (!isInsideCacheRoot(target)) {
                        Timber.w("imageCache: path outside cache root: %s", target);
                        return;
                    }
                    new DownloadFileUseCase(baseRepo, downloadTaskExecutor, mainThreadScheduler)
                            .setArg1(downloadLink).setArg2(target.getAbsolutePath())
                            .execute(new APIGenericSubscriber<APIResultEntity>() {
                                @Override
                                public APIResultGenericListener<APIResultEntity> buildAPIGenericListener() {
                                    return new PrintAPIResultGenericListener<APIResultEntity>(){};
                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void registerVersionUpdateHandler() {
        browserView.registerHandlerForWebView("versionUpdate", new MyWVJBHandler() {
            @Override
            public void request(JSONObject jsonObject, final WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("versionUpdate: %s", jsonObject.toString());
                try {
                    String versionKey = jsonObject.getString("versionKey");
                    String subVersionKey = jsonObject.optString("subVersionKey");
                    final TNGVersionMgr mgr = TNGVersionMgr.getMgr();
                    if ( TextUtils.isEmpty(subVersionKey)) {
                        mgr.updateVersionThrowOnKeyNotFound(versionKey);
                    }

                    else {
                        mgr.updateVersionThrowOnKeyNotFound(versionKey, subVersionKey);
                    }
                    callback.callback(buildResponse(true, null, false));
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.callback("{\"status\": \"fail\"}");
                } catch (NoSuchKeyException e) {
                    e.printStackTrace();
                    final Pair<JSONObject, JSONObject> resp = buildResponse(false, "E0004", false);
                    callback.callback(resp.first.toString());
                }
            }
        });
    }

    protected void registerNeedUpdateHandler() {
        browserView.registerHandlerForWebView("needUpdate", new MyWVJBHandler() {
            @Override
            public void request(JSONObject jsonObject, final WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("needUpdate: %s", jsonObject.toString());
                try {
                    String versionKey = jsonObject.getString("versionKey");
                    String subVersionKey = jsonObject.optString("subVersionKey");
                    final TNGVersionMgr mgr = TNGVersionMgr.getMgr();
                    boolean needUpdate=false;
                    if ( TextUtils.isEmpty(subVersionKey)) {
                        needUpdate = mgr.needUpdateThrowOnKeyNotFound(versionKey);
                    }
                    else {
                        needUpdate = mgr.needUpdateThrowOnKeyNotFound(versionKey, subVersionKey);
                    }
                    final Pair<JSONObject, JSONObject> resp = buildResponse(true, null, true);
                    resp.second.put("needUpdate", needUpdate);
                    callback.callback(resp.first.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.callback("{\"status\": \"fail\"}");
                } catch (NoSuchKeyException e) {
                    e.printStackTrace();
                    final Pair<JSONObject, JSONObject> resp = buildResponse(false, "E0004", false);
                    callback.callback(resp.first.toString());
                }
            }
        });
    }

    protected void registerAppInitHandler() {
        browserView.registerHandlerForWebView("appInit", new MyWVJBHandler() {

            @Override
            public void request(JSONObject jsonObject, final WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("appInit data: %s", jsonObject);
                try {
                    String country = jsonObject.optString("country");
                    final String languagePath = jsonObject.getString("languagePath");
                    final File languageFile = new File(cache.getRootFolder(), languagePath);
                    if (!isInsideCacheRoot(languageFile)) {
                        Timber.w("appInit: path outside cache root: %s", languageFile);
                        callback.callback(getEnvInfoPair().first.toString());
                        return;
                    }
                    createSplashFlow().setPrePackageArguments(new SplashFlow.PrePackageArguments().setList(TNGPrepackageInfo.getInstance().getPrePackageInfo()))
                            .setArg1(languageFile.getAbsolutePath())
                            .setArg2(country)
                            .execute(new GoldenAPISessionSubscriber() {
                        @Override
                        public APIResultGenericListener<APIResultEntity> buildAPIGenericListener() {
                            APIResultGenericListener<APIResultEntity> decorate = new DoNothingListener<APIResultEntity>() {
                                @Override
                                public void onException(Throwable throwable) {
                                    super.onException(throwable);
                                    callback.callback(getEnvInfoPair().first.toString());
                                }

                                @Override
                                public void onCompleted() {
                                    super.onCompleted();
                                    final APIResultSession session = (APIResultSession) getSession();
                                    if(!session.isAllItemUnitSuccess()) {
                                        callback.callback(getEnvInfoPair().first.toString());
                                    }
                                    else{
                                        final String checkVersion = baseRepo.getCache().getStr("KEY_CHECK_VERSION_API_RESP");
                                        if(checkVersion != null) {
                                            try {
                                                String[] name = new String[]{
                                                        "minimumVersion",
                                                        "forceUpdateURL",

                                                        "messageEN",
                                                        "messageTC",
                                                        "messageSC",

                                                        "buttonMessageEN",
                                                        "buttonMessageTC",
                                                        "buttonMessageSC",

                                                        "link",

                                                        "cancelButtonMessageEN",
                                                        "cancelButtonMessageTC",
                                                        "cancelButtonMessageSC",
                                                        "suggestVersion",
                                                        "systemStatus"
                                                };
                                                JSONObject origin = new JSONObject(checkVersion);
                                                String systemVersionResponseRetry = "systemVersionResponseRetry";
                                                JSONObject systemVersionResponseRetryObj = origin.getJSONObject(systemVersionResponseRetry);
                                                JSONObject json = new JSONObject(systemVersionResponseRetryObj, name);
                                                String suggestVersion = json.getString("suggestVersion");
                                                String minimumVersion = json.getString("minimumVersion");
                                                String systemStatus = json.optString("systemStatus");

                                                String appVersion = AppBuildConfig.getInstance().getVersionName();
                                                Pair<JSONObject, JSONObject> response;
                                                if(systemStatus.equalsIgnoreCase("maintenance")) {
                                                    response = buildResponse(false, "E0014", true);
                                                    response.second.put("response", json.toString());
                                                } else if(!isVersionGreater(appVersion,minimumVersion)) {
                                                    response = buildResponse(false, "E0005", true);
                                                    response.second.put("response", json.toString());
                                                } else if(!isVersionGreater(appVersion,suggestVersion) ) {
                                                    response = buildResponse(true, null, true);
                                                    response.second.put("response", json.toString());
                                                } else {
                                                    response = buildResponse(true, null, true);
                                                }

                                                JSONObject data = response.second;
                                                if (activity.getString(com.ellanix.tng.base.R.string.app_name).contains("(REG)")) {
                                                        data.put("env", "REG");
                                                } else {
                                                    String domainName = baseRepo.ndkGetDomainName();
                                                    data.put("env", domainName);
                                                }
                                                callback.callback(response.first.toString());
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                callback.callback(getEnvInfoPair().first.toString());
                                            }
                                        }
                                        else{
                                            callback.callback(getEnvInfoPair().first.toString());
                                        }
                                    }
                                }

                            };
                            return decorate;
                        }

                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private boolean isInsideCacheRoot(File file) {
        try {
            String root = new File(cache.getRootFolder(), ".").getCanonicalPath();
            String path = file.getCanonicalPath();
            String rootPrefix = root.endsWith(File.separator) ? root : root + File.separator;
            return path.equals(root) || path.startsWith(rootPrefix);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // Compares dotted version strings part by part; true when currentVersion is not lower than appveresion
    private boolean isVersionGreater(String currentVersion,String appveresion){
        boolean compareResult=false;
        String[] old1 = currentVersion.split("\\.");
        String[] new1 = appveresion.split("\\.");
        int i=0;
        for(;i<old1.length && i<new1.length;i++){
            String old = old1[i];
            String new11 = new1[i];
            try{
                Integer oldV = Integer.valueOf(old);
                Integer newV = Integer.valueOf(new11);
                if(oldV>newV){
                    compareResult=true;
                    break;
                }else if(oldV<newV){
                    break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if(i>=new1.length ) {
            compareResult = true;
        }
        return compareResult;
    }

    protected void registerDismissPushHandler() {
        browserView.registerHandlerForWebView("dismissPush", new MyWVJBHandler() {
            @Override
            public void request(JSONObject jsonObject, final WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("dismissPush: %s", jsonObject.toString());
                NotificationPayloadStore notificationPayloadStore = servantManager.getServant(MsgServants.NOTIFICATION_PAYLOAD_STORE);
                if(notificationPayloadStore.getNotificationPayloadTriggered() != null) {
                    notificationPayloadStore.removeAllPayloadTriggered();
                } else {
                    notificationPayloadStore.removeAllPayloadForReference();
                }

            }
        });

    }

    public void registerBadThreadCallGetCache(){
        browserView.registerHandlerForWebView("badThreadCallGetCache", new MyWVJBHandler() {
            @Override
            public void request(final JSONObject jsonObject, final WVJBWebView.WVJBResponseCallback callback) {
               Timber.d("badThreadCallGetCache");
               new Thread(new Runnable() {
                   @Override
                   public void run() {
                       new HandleJSCallGetCache(baseRepo, jobExecutor, mainThreadScheduler)
                               .setDataJsonObject(jsonObject)
                               .setWVJBResponseCallback(new CallbackWrapperInMainThreadImpl(callback))
                               .executeWithAutoJSBridgeCallback(createGoldenSubscriber());
                   }
               }).start();
            }
        });
    }

    protected void registerGetPushNotificationHandler() {
        browserView.registerHandlerForWebView("getPushNotification", new MyWVJBHandler() {
            @Override
            public void request(JSONObject jsonObject, final WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("getPushNotification: %s", jsonObject.toString());
                NotificationPayloadStore notificationPayloadStore = ServantManager.getManager().getServant(MsgServants.NOTIFICATION_PAYLOAD_STORE);
                IBaseNotificationPayload notificationPayload = notificationPayloadStore.getNotificationPayloadTriggered();
                Pair<JSONObject, JSONObject> resp;
                if(notificationPayload != null) {
                    resp = buildResponse(true, null, true);
                    JSONObject data = resp.second;
                    try {
                        data.put("payload", notificationPayload.getJsonPayload());
                        data.put("fromBackground", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    notificationPayloadStore.removeAllPayloadTriggered();
                } else if (notificationPayloadStore.getNotificationPayloadForReference() != null){
                    resp = buildResponse(true, null, true);
                    JSONObject data = resp.second;
                    try {
                        data.put("payload", notificationPayloadStore.getNotificationPayloadForReference().getJsonPayload());
                        data.put("fromBackground", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    resp = buildResponse(false, null, false);
                }
                callback.callback(resp.first.toString());
            }
        });
    }

    protected void registerLogM800Handler() {
        browserView.registerHandlerForWebView("logM800", new MyWVJBHandler() {
            @Override
            public void request(JSONObject jsonObject, final WVJBWebView.WVJBResponseCallback callback) {
                ServantManager.getManager().getServant(MsgServants.MESSENGER_MANAGER).logM800Info();
            }
        });
    }

    protected void registerIsFileExistsHandler() {
        browserView.registerHandlerForWebView("isFileExists", new MyWVJBHandler() {
            @Override
            public void request(JSONObject jsonObject, final WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("isFileExists: %s", jsonObject.toString());
                try {
                    final String filePath = jsonObject.getString("filePath");
                    final Pair<JSONObject, JSONObject> resp = buildResponse(true, null, true);
                    final JSONObject data = resp.second;
                    final File file = new File(cache.getRootFolder(), filePath);
                    Timber.d("isFileExists: %s", file);
                    if (!isInsideCacheRoot(file)) {
                        callback.callback("{\"status\": \"fail\"}");
                        return;
                    }
                    data.put("isExists", file.exists());
                    callback.callback(resp.first.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void registerGetMenuItemsHandler() {
        browserView.registerHandlerForWebView("getMenuItems", new MyWVJBHandler() {
            @Override
            public void request(JSONObject jsonObject, final WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("getMenuItems");
                String menuControlJson = cache.getStr("KEY_MENU_CONTROL_RAW_JSON");
                if(menuControlJson == null) {
                    callback.callback("{\"status\": \"fail\"}");
                } else {
                    final Pair<JSONObject, JSONObject> resp = buildResponse(true, null, false);
                    JSONObject jsonObject1 = resp.first;
                    JSONObject menuControlObject = null;
                    try {
                        menuControlObject = new JSONObject(menuControlJson);
                        jsonObject1.put("menuItems", menuControlObject.getJSONArray("menu"));

                        callback.callback(jsonObject1.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.callback("{\"status\": \"fail\"}");
                    }
                }
            }
        });
    }

    @Deprecated
    protected void registerGetCurrentLocationHandler() {
        browserView.registerHandlerForWebView("getCurrentLocation", new MyWVJBHandler() {

            @Override
            public void request(JSONObject jsonObject, final WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("getCurrentLocation data: %s", jsonObject);

                final Location lastLocation = ((BaseWebViewFragment)fragmentView).getLastLocation();
                Timber.d("TNGPermissionMgr.isAllPermissionGranted(baseFragment.activity(), new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}) lastLocation: %s", lastLocation);
                if(lastLocation != null) {
                    double lat = lastLocation.getLatitude();
                    double lng = lastLocation.getLongitude();

                    final String jsonStr = buildLocationJson(lat, lng);
                    callback.callback(jsonStr);
                } else {
                    callback.callback("{\"status\": \"fail\"}");
                }
            }
        });
    }

    private String buildLocationJson(double lat, double lng) {
        String callbackStr = null;
        final JSONObject root = new JSONObject();
        try {
            root.put("status", "success");

            final JSONObject dataJson = new JSONObject();
            root.put("data", dataJson);

            dataJson.put("lat", lat);
            dataJson.put("lng", lng);

            callbackStr = root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            callbackStr = "{\"status\": \"fail\"}";
        }
        return callbackStr;
    }

    private String toFragmentTransactionType(String type) {
        if("REPLACE".equals(type)) {
            return "POP_AND_ADD";
        }
        else{
            return "ADD_FRAGMENT";
        }
    }

    protected void registerPhoneCallHandler() {
        browserView.registerHandlerForWebView("phoneCall", new MyWVJBHandler() {
            @Override
            public void request(JSONObject jsonObject, final WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("phoneCall: %s", jsonObject.toString());
                try {
                    String mobileNo = jsonObject.getString("mobileNo");
                    Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse(String.format("tel:%s", mobileNo)));
                    activity.startActivity(phoneIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.callback("{\"status\": \"fail\"}");
                }
            }
        });
    }

    protected void registerGenCRC32Handler() {
        browserView.registerHandlerForWebView("genCRC32", new MyWVJBHandler() {

            @Override
            public void request(JSONObject jsonObject, final WVJBWebView.WVJBResponseCallback callback) {
                try {
                    Timber.d("genCRC32: %s", jsonObject.toString());
                    String value = jsonObject.getString("value");
                    new GenCRC32(baseRepo, jobExecutor, mainThreadScheduler)
                            .setArg1(value)
                            .execute(new StubSubscriber<APIResultEntity>(){
                                @Override
                                public void onNext(APIResultEntity data) {
                                    super.onNext(data);
                                    try {
                                        final JSONObject root = new JSONObject();
                                        root.put("status", "success");

                                        final JSONObject dataJson = new JSONObject();
                                        root.put("data", dataJson);

                                        dataJson.put("checkSum", data.getData());

                                        Timber.d("genCRC32 callback, %s", root);
                                        callback.callback(root);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void registerNativeOnBack() {
        browserView.registerHandlerForWebView("nativeOnBack", new MyWVJBHandler() {
            @Override
            public void request(JSONObject jsonObject, final WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("nativeOnBack data: %s", jsonObject);
                final String params = jsonObject.optString("params");
                if(!TextUtils.isEmpty(params)) {
                    final Answerable answerable = ((BaseWebViewFragment)fragmentView).getStoredAnswerable();
                    Timber.d("Answerable : %s", answerable);
                    if(answerable != null) {
                        final String requestCode = answerable.getRequest().getRequestCode();
                        if("1".equals(requestCode)) {
                            Intent intent = new Intent();
                            intent.putExtra("KEY_NATIVE_ON_BACK_PARAMS", params);
                            answerable.answerRequest(new BridgeAnswer("RESULT_OK").setData(intent));
                        }
                    }
                }

                ((BaseWebViewFragment)fragmentView).callActivitySuperOnBackPressed();
            }
        });
    }
}
