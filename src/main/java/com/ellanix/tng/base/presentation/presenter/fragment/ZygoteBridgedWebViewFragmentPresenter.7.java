package com.ellanix.tng.base.presentation.presenter.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import com.data.ellanix.tng.consumer.crypto.FingerPrintHelper;
import com.data.ellanix.tng.consumer.executor.JobExecutorFactory;
import com.data.ellanix.tng.consumer.listener.PrintAPIResultGenericListener;
import com.data.ellanix.tng.consumer.net.MyNDK;
import com.data.ellanix.tng.consumer.source.BaseRepoFactory;
import com.data.ellanix.tng.consumer.source.TNGSettingFactory;
import com.data.ellanix.tng.consumer.subscriber.GoldenAPISessionSubscriber;
import com.data.ellanix.tng.consumer.util.TNGVersionMgr;
import com.data.ellanix.tng.consumer.util.Tools;
import com.domain.sinodynamic.tng.consumer.exception.NoSuchKeyException;
import com.domain.sinodynamic.tng.consumer.interactor.DefaultSubscriber;
import com.domain.sinodynamic.tng.consumer.interactor.GetVersion;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.HandleJSCallAPIRequest;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.HandleJSCallCleanCache;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.HandleJSCallDownloadAndUnzip;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.HandleJSCallSaveCache;
import com.domain.sinodynamic.tng.consumer.interactor.listener.APIResultGenericListener;
import com.domain.sinodynamic.tng.consumer.interactor.rerevamp.HandleMenuControlDependencies;
import com.domain.sinodynamic.tng.consumer.interfacee.Restartable;
import com.domain.sinodynamic.tng.consumer.interfacee.VersionMgr;
import com.domain.sinodynamic.tng.consumer.json.JSONArray;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.SystemVersionResponseRetry;
import com.domain.sinodynamic.tng.consumer.model.rerevamp.menu.control.MenuControl;
import com.domain.sinodynamic.tng.consumer.model.rerevamp.menu.control.MenuControlHelper;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.uicontrol.UIConfig;
import com.domain.sinodynamic.tng.consumer.util.TextUtils;
import com.domain.sinodynamic.tng.consumer.util.generic.ObjKeys;
import com.gzsll.jsbridge.WVJBWebView;
import com.ellanix.tng.base.events.DownloadComplete;
import com.ellanix.tng.base.model.jsbridge.CallbackWrapperInMainThreadImpl;
import com.ellanix.tng.base.navigation.ConciseNavigator;
import com.ellanix.tng.base.navigation.NavigationCommands;
import com.ellanix.tng.base.navigation.NavigationControl;
import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeHandler;
import com.ellanix.tng.base.view.WVJBBrowserView;
import com.ellanix.tng.base.view.bridge.BridgeRequest;
import com.ellanix.tng.base.view.fragment.BaseWebViewFragment;
import com.ellanix.tng.base.view.jsbridge.MyWVJBHandler;

import java.io.File;
import java.util.regex.Pattern;

import timber.log.Timber;

public class ZygoteBridgedWebViewFragmentPresenter<
        T extends ErrorCodeHandler,
        B extends BaseWebViewFragment,
        K extends WVJBBrowserView>
        extends BaseWebViewFragmentPresenter<T, B, K> {
    private static final Pattern bracketedTokenPattern = Pattern.compile("_(.*?)@");
    private FingerPrintHelper fingerPrintHelper;
    private Uri pendingUri;

    private String currentUrl;
    private BaseRepo baseRepo = BaseRepoFactory.getFactory().generate(BaseRepoFactory.AppRepoMode.NORMAL);
    private boolean apiRequested = false;
    private Handler handler = new Handler();
    
    protected void registerCleanCacheHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("cleanCache", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("cleanCache: %s", data.toString());
                new HandleJSCallCleanCache(baseRepo, jobExecutor, mainThreadScheduler)
                        .setWVJBResponseCallback(new CallbackWrapperInMainThreadImpl(callback))
                        .setDataJsonObject(data)
                        .executeWithAutoJSBridgeCallback(createGoldenSubscriber());
            }
        });

    }

    private void saveWebCache(String key, String value) {
        Timber.d("saveWebCache key: %s value: %s", key, value);
        JSONObject jsonObject = new JSONObject();
        JSONArray caches = new JSONArray();
        try {
            jsonObject.put("caches", caches);
            JSONObject item = new JSONObject();
            item.put(key, value);
            caches.put(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new HandleJSCallSaveCache(baseRepo, jobExecutor, mainThreadScheduler)
                .setDataJsonObject(jsonObject)
                .executeWithAutoJSBridgeCallback(createGoldenSubscriber());
    }

    protected void registerExternalApiRequestHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("externalAPIRequest", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("externalAPIRequest data: %s", data.toString());
                HandleJSCallAPIRequest handleJSCallAPIRequest =
                        (HandleJSCallAPIRequest) new HandleJSCallAPIRequest(BaseRepoFactory.getFactory().generate(BaseRepoFactory.AppRepoMode.NORMAL), jobExecutor, mainThreadScheduler)
                                .setDataJsonObject(data)
                                .setWVJBResponseCallback(new CallbackWrapperInMainThreadImpl(callback));
                handleJSCallAPIRequest.setArg1("externalAPIRequest");
                handleJSCallAPIRequest.executeWithAutoJSBridgeCallback(createGoldenSubscriber());
            }
        });
    }

    protected void registerExternalFileRequestHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("externalFileRequest", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("externalFileRequest data: %s", data.toString());
                HandleJSCallAPIRequest handleJSCallAPIRequest =
                        (HandleJSCallAPIRequest) new HandleJSCallAPIRequest(BaseRepoFactory.getFactory().generate(BaseRepoFactory.AppRepoMode.NORMAL), jobExecutor, mainThreadScheduler)
                                .setDataJsonObject(data)
                                .setWVJBResponseCallback(new CallbackWrapperInMainThreadImpl(callback));
                handleJSCallAPIRequest.setArg1("externalFileRequest");
                handleJSCallAPIRequest.executeWithAutoJSBridgeCallback(createGoldenSubscriber());
            }
        });
    }

    protected void registerApiRequestHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("APIRequest", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, final WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("APIRequest: %s", data.toString());
                apiRequested = true;
                try {
                    String path = data.getString("api");
                    if (path != null && path.contains("consumer/login")) {
                        callback.callback(buildResponse(false, "E0002", false).first);
                        return;
                    }
                    String apiDomain = MyNDK.getApiDomain();
                    if (TextUtils.isEmpty(apiDomain)) {
                        ((Restartable)activity).restart();
                        return;
                    }

                    // Default the token key when the page leaves it out
                    if (TextUtils.isEmpty(data.optString("consumerTokenKey"))) {
                        data.put("consumerTokenKey", "token");
                    }
                    new HandleJSCallAPIRequest(TNGSettingFactory.getInstance().generate(TNGSettingFactory.TNGSettingMode.NORMAL), jobExecutor, mainThreadScheduler)
                            .setDataJsonObject(data)
                            .setWVJBResponseCallback(new CallbackWrapperInMainThreadImpl(callback))
                            .executeWithAutoJSBridgeCallback(new GoldenAPISessionSubscriber() {
                                @Override
                                public void onStart(UIConfig config) {

                                }

                                @Override
                                public void onNext(APIResultEntity result) {
                                    Timber.d("APIRequest Path: %s", result.getTag("api"));

                                    // The wallet response carries the module zips version; fetch new zips when it is newer
                                    if (result.getTag("api").equalsIgnoreCase("/consumer/wallet") ) {
                                        try {
                                            JSONObject responseRoot = new JSONObject(result.getData());
                                            final String responseStr = responseRoot.getJSONObject("data").getString("response");
                                            String responseStrUnescaped = responseStr.replaceAll("//", "");
                                            final String moduleZipsVersion = new JSONObject(responseStrUnescaped).
                                                    optString("moduleZipsVersion");

                                            if (!moduleZipsVersion.isEmpty()) {
                                                if (baseRepo.getVersionMgr().needUpdate("MODULE_ZIP_VERSION", Integer.valueOf(moduleZipsVersion))) {
                                                    SystemVersionResponseRetry systemVersionResponseRetry= baseRepo.getCache().getObj(ObjKeys.KEY_SYSTEM_VERSION_RESPONSE_RETRY);
                                                    GetVersion getVersion = new GetVersion(TNGSettingFactory.getInstance().generate(TNGSettingFactory.TNGSettingMode.NORMAL), JobExecutorFactory.getFactory().generate(JobExecutorFactory.JobExecutorMode.NORMAL), backgroundThreadScheduler);
                                                    getVersion.setVersionUrl(systemVersionResponseRetry.moduleZipsURL);
                                                    getVersion.execute(new GoldenAPISessionSubscriber() {
                                                        @Override
                                                        public void onNext(APIResultEntity result) {
                                                            baseRepo.getVersionMgr().updateVersion("MODULE_ZIP_VERSION", Integer.valueOf(moduleZipsVersion));
                                                        }

                                                        @Override
                                                        public APIResultGenericListener<APIResultEntity> buildAPIGenericListener() {
                                                            return new PrintAPIResultGenericListener<APIResultEntity>();
                                                        }
                                                    });
                                                }
                                            }
                                        } catch (JSONException e) {
                                            Timber.d("Version not found in consumer wallet");
                                        }
                                    }
                                    super.onNext(result);
                                }

                                @Override
                                public void onCompleted() {
                                    super.onCompleted();

                                }

                                @Override
                                public APIResultGenericListener<APIResultEntity> buildAPIGenericListener() {
                                    return new PrintAPIResultGenericListener<>();
                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();

                    callback.callback("{\"status\": \"fail\"}");
                }
            }
        });

    }

    protected void registerDownloadUnzipHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("downloadUnZipRequest", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, final WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("DownloadUnzipRequest %s" ,data);
                if (!Tools.isOnline(activity)) {
                    callback.callback(buildResponse(false, "E0001", false).first.toString());
                    return;
                }

                final HandleJSCallDownloadAndUnzip handleJSCallDownloadAndUnzip = new HandleJSCallDownloadAndUnzip(BaseRepoFactory.getFactory().generate(BaseRepoFactory.AppRepoMode.NORMAL), jobExecutor, mainThreadScheduler);
                handleJSCallDownloadAndUnzip
                        .setDataJsonObject(data)
                        .setWVJBResponseCallback(new CallbackWrapperInMainThreadImpl(callback))
                        .executeWithAutoJSBridgeCallback(new DefaultSubscriber<APIResultEntity>() {
                            APIResultEntity lastResult;
                            @Override
                            public void onStart(UIConfig uiConfig) {

                            }

                            @Override
                            public void onNext(APIResultEntity result) {
                                super.onNext(result);
                                lastResult = result;
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                e.printStackTrace();
                                if (e instanceof NoSuchKeyException) {
                                    callback.callback(buildResponse(false, "E0004", false).first);
                                    return;
                                }
                                dispatchDownloadResult(lastResult, handleJSCallDownloadAndUnzip.getParsedForDownloadAndUnzip(), callback);
                            }

                            @Override
                            public void onCompleted() {
                                super.onCompleted();
                                dispatchDownloadResult(lastResult, handleJSCallDownloadAndUnzip.getParsedForDownloadAndUnzip(), callback);
                            }
                        });
            }
        });
    }

    private void dispatchDownloadResult(APIResultEntity result, HandleJSCallDownloadAndUnzip.ParsedForDownloadAndUnzip parsedForDownloadAndUnzip, WVJBWebView.WVJBResponseCallback callback) {
        if (result != null && result.isProcessSuccess()) {
            if (parsedForDownloadAndUnzip == null) {
                ((WVJBBrowserView) browserView).getFragmentEventDispatcher().dispatchDownloadComplete(new DownloadComplete(null, false));
                callback.callback("{\"status\": \"fail\"}");
                return;
            }
            callback.callback("{\"status\": \"success\"}");
            if (parsedForDownloadAndUnzip.downloadLink != null) {
                ((WVJBBrowserView) browserView).getFragmentEventDispatcher().dispatchDownloadComplete(new DownloadComplete(parsedForDownloadAndUnzip.downloadLink, true));
            } else {
                ((WVJBBrowserView) browserView).getFragmentEventDispatcher().dispatchDownloadComplete(new DownloadComplete(parsedForDownloadAndUnzip.versionKey, true));
            }

        } else {
            ((WVJBBrowserView) browserView).getFragmentEventDispatcher().dispatchDownloadComplete(new DownloadComplete(null, false));
            callback.callback("{\"status\": \"fail\"}");
        }
    }

    private void registerSystemSettingHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("toSystemSetting",new MyWVJBHandler(){

            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("toSystemSetting: %s", data.toString());
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                activity.startActivity(intent);

            }
        });
    }

    protected void registerShowLandingPageHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("showLandingPage", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("showLandingPage: %s", data.toString());
                Timber.d("baseFragment.getNavigator().navigate(NavigationCommands.generateToRoot());");
                ((BaseWebViewFragment) fragmentView).getNavigator()
                        .navigate(NavigationCommands.generateToRoot());
            }
        });

    }


    protected void registerNavigateHandler() {

        ((WVJBBrowserView) browserView).registerHandlerForWebView("navigate", new MyWVJBHandler() {

            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("navigate: %s", data.toString());
                try {
                    String menuKey = data.optString("menuKey");
                    String path = data.isNull("path") ? null : data.optString("path");
                    String pathParams = data.optString("params");
                    String type = data.getString("type");
                    String externalUrl = data.isNull("externalUrl") ? null : data.optString("externalUrl");
                    Integer transition = data.optInt("transition");
                    Integer transitionBack = data.isNull("transitionBack") ? -1 : data.optInt("transitionBack");
                    Boolean isClassicSpecified = data.optBoolean("classic", false);
                    // Without an explicit back transition, derive it from the forward one
                    if (transitionBack == -1) {
                        transitionBack = mapTransitionFlag(transition);
                    }

                    currentUrl = menuKey;

                    // Look up for a MenuControl object, if found navigates as configured
                    MenuControl menuControl = getMenuControl(menuKey);
                    Timber.d("navigate menuKey: %s path: %s params: %s type: %s transition: %s transitionBack: %s menuControl: %s external url: %s", menuKey, path, pathParams, type, transition, transitionBack, menuControl, externalUrl);
                    // A classic external URL opens in the external browser
                    if (!TextUtils.isEmpty(externalUrl) && isClassicSpecified) {
                        openExternalBrowser(externalUrl, pathParams, transition, transitionBack, type);
                        // Any other external URL opens in a web view fragment
                    } else if (!TextUtils.isEmpty(externalUrl)) {
                        openFragment(externalUrl, null, type, transition, transitionBack, true, isClassicSpecified);
                    } else if (!TextUtils.isEmpty(path)) {
                        openFragment(path, pathParams, type, transition, transitionBack, true, isClassicSpecified);
                    } else if (menuControl != null) {

                        navigateToMenuControl(menuControl, pathParams, type, transition, transitionBack, callback, true);

                    } else {
                        callback.callback(buildResponse(false, "E0002", false).first.toString());
                    }

                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                    // Unsupported navigation answers with E0013
                    callback.callback(buildResponse(false, "E0013", false).first.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.callback(buildResponse(false, "E0002", false).first.toString());
                }
            }
        });
    }

    private void openExternalBrowser(String externalUrl, String params, Integer transition, Integer transitionBack, String type) {
        String action = "REPLACE".equals(type) ? "POP_AND_ADD" : "ADD_FRAGMENT";
        Bundle bundle = new Bundle();
        bundle.putString("KEY_URL_TO_BE_LOADED", externalUrl);
        bundle.putString("KEY_URL_POST_PARAM", params);
        bundle.putInt("KEY_CUSTOM_TRANSITION_ANIMATION", transition);
        bundle.putInt("KEY_CUSTOM_TRANSITION_ANIMATION_BACK", transitionBack);

        ((ConciseNavigator) ((BaseWebViewFragment) fragmentView).getNavigator()).toExternalBrowser(
                new NavigationCommands(
                        new NavigationControl()
                                .setAction(action)
                                .setFragmentArgument(bundle)
                                .setBridgeRequest(new BridgeRequest("1"))
                                .setAnswerPullableReceiver(fragmentView)
                                .setDoRequestForAnswer(true)));
    }

    private void navigateToMenuControl(MenuControl menuControl, String params, String type, Integer transition, Integer transitionBack, WVJBWebView.WVJBResponseCallback callback, boolean addToBackStack) {

        //If menuControl is not enable
        if (!menuControl.isEnable()) {
            respondMenuControlError(menuControl, callback);
            return;
        }
        navigateIfDependenciesMet(menuControl, params, type, transition, transitionBack, callback, addToBackStack);


    }


    private void navigateIfDependenciesMet(MenuControl menuControl, String params, String type, Integer transition, Integer transitionBack, WVJBWebView.WVJBResponseCallback callback, boolean addToBackStack) {
        boolean isIndexPageExists = true;
        if (!menuControl.getIndexPath().startsWith("http"))
             isIndexPageExists = new File(cache.getRootFolder(), menuControl.getIndexPath()).exists();

        if (MenuControlHelper.isAllVersionDependenciesMet(menuControl, TNGVersionMgr.getMgr()) && isIndexPageExists) {
            Timber.d("All Dependencies are satisfied for this menuControl: %s" , menuControl);

            openFragment(menuControl.getIndexPath(), params, type, transition, transitionBack, addToBackStack, false);

        } else {
            Timber.d("!MenuControlHelper.isVersionDependenciesMet(menuControl.getMenuKey() :%s" , menuControl.getMenuKey());
            callback.callback(buildResponse(false, "E0003", false).first.toString());

            new HandleMenuControlDependencies(baseRepo, jobExecutor, mainThreadScheduler)
                    .setObjArg1UseCase(MenuControlHelper.getListOfDependencyKeyEligiableForForceUpdate(menuControl, TNGVersionMgr.getMgr()))
                    .execute(new GoldenAPISessionSubscriber() {
                        @Override
                        public APIResultGenericListener<APIResultEntity> buildAPIGenericListener() {
                            return new PrintAPIResultGenericListener<APIResultEntity>() {
                                @Override
                                public void onStatusSuccess(APIResultEntity result) {
                                    super.onStatusSuccess(result);
                                    handleAPIResultEntity(result);
                                }

                                @Override
                                public void onStatusFail(APIResultEntity result) {
                                    super.onStatusFail(result);
                                    handleAPIResultEntity(result);
                                }

                                @Override
                                public void onConnectionFail(APIResultEntity result) {
                                    super.onConnectionFail(result);
                                    handleAPIResultEntity(result);
                                }

                                @Override
                                public void onException(Throwable throwable) {
                                    super.onException(throwable);
                                }

                                public void handleAPIResultEntity(APIResultEntity result) {
                                    Timber.d("handleAPIResultEntity for HandleMenControlDependencies: %s", result);

                                    if (result == null) {
                                        dispatchFailDownloadComplete();
                                        return;
                                    }

                                    boolean isUpdateVersionTest = "DOWNLOAD_FILE_UPDATE_VERSION".equals(result.getTaskKey()) || "DOWNLOAD_UNZIP_UPDATE_VERSION".equals(result.getTaskKey());
                                    if (!isUpdateVersionTest || !result.isProcessSuccess()) {
                                        dispatchFailDownloadComplete();
                                    } else {
                                        VersionMgr versionMgr = TNGVersionMgr.getMgr();
                                        String tag = result.getTag();
                                        Timber.d("VersionKey: %s current Version: %s latestVersion: %s minVersion: %s", tag, versionMgr.getCurVersion(tag), versionMgr.getLatestVersion(tag), versionMgr.getMinVersion(tag));
                                        ((WVJBBrowserView) browserView).getFragmentEventDispatcher().dispatchDownloadComplete(new DownloadComplete(result.getTag(), true));
                                    }
                                }

                                public void dispatchFailDownloadComplete() {
                                    ((WVJBBrowserView) browserView).getFragmentEventDispatcher().dispatchDownloadComplete(new DownloadComplete(null, false));
                                }
                            };
                        }
                    });
        }
    }

    
}
