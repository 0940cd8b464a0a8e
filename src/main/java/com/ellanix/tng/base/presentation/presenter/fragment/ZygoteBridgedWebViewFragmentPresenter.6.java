package com.ellanix.tng.base.presentation.presenter.fragment;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import com.data.ellanix.tng.consumer.cache.HybridCache;
import com.data.ellanix.tng.consumer.cache.PermanentStorage;
import com.data.ellanix.tng.consumer.crypto.FingerPrintHelper;
import com.data.ellanix.tng.consumer.source.BaseRepoFactory;
import com.data.ellanix.tng.consumer.util.CheckRoot;
import com.data.ellanix.tng.consumer.util.Tools;
import com.domain.sinodynamic.tng.consumer.interactor.StubSubscriber;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.HandleJSCallCleanUserCache;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.HandleJSCallEncrypt;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.HandleJSCallGetCache;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.HandleJSCallSaveCache;
import com.domain.sinodynamic.tng.consumer.interfacee.Restartable;
import com.domain.sinodynamic.tng.consumer.interfacee.ResultListener;
import com.domain.sinodynamic.tng.consumer.json.JSONArray;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.domain.sinodynamic.tng.consumer.model.im.IMTextMessage;
import com.domain.sinodynamic.tng.consumer.model.im.chatroom.IMChatRoom;
import com.domain.sinodynamic.tng.consumer.model.im.chatroom.IMSingleUserChatRoomParticipant;
import com.domain.sinodynamic.tng.consumer.model.io.Pair;
import com.domain.sinodynamic.tng.consumer.other.AppBuildConfig;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.domain.sinodynamic.tng.consumer.util.DateUtils;
import com.domain.sinodynamic.tng.consumer.util.generic.ObjKeys;
import com.gzsll.jsbridge.WVJBWebView;
import com.ellanix.tng.base.m800.MessengerManager;
import com.ellanix.tng.base.m800.MsgServants;
import com.ellanix.tng.base.m800.very.simple.VerySimpleMessenger;
import com.ellanix.tng.base.model.jsbridge.CallbackWrapperInMainThreadImpl;
import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeHandler;
import com.ellanix.tng.base.receiver.SmsReceiver;
import com.ellanix.tng.base.view.UncommittedUriHolder;
import com.ellanix.tng.base.view.WVJBBrowserView;
import com.ellanix.tng.base.view.activity.BaseActivity;
import com.ellanix.tng.base.view.fragment.BaseWebViewFragment;
import com.ellanix.tng.base.view.jsbridge.MyWVJBHandler;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Registers JavaScript bridge handlers for chat rooms, analytics, device information, URL schemes,
 * external apps, app version, logout and cache operations.
 */
public class ZygoteBridgedWebViewFragmentPresenter<T extends ErrorCodeHandler, B extends BaseWebViewFragment, K extends WVJBBrowserView>
        extends BaseWebViewFragmentPresenter<T, B, K> {

    private static final String BRIDGE_REQUEST_CODE_SCAN_RESULT_KEY = "BRIDGE_REQUEST_CODE_SCAN_RESULT";
    private static final Pattern bracketedTokenPattern = Pattern.compile("_(.*?)@");
    private boolean brightnessOverridden;
    private FingerPrintHelper fingerPrintHelper;
    private SmsReceiver smsReceiver;
    private MediaPlayer mediaPlayer;
    private String cachedKey;
    private String currentUrl;
    private String currentMessage;
    private int otpLength;
    private BaseRepo baseRepo = BaseRepoFactory.getFactory().generate(BaseRepoFactory.AppRepoMode.NORMAL);
    private boolean apiRequested=false;
    private float lastPosition=-1.0f;

    protected void registerChatRoomListHandler() {
        ((WVJBBrowserView) this.browserView).registerHandlerForWebView("getChatRoomList", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, final WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("getChatRoomList: %s", data.toString());

                final VerySimpleMessenger messenger = ServantManager.getManager().getServant(MsgServants.VERY_SIMPLE_MESSENGER);

                messenger.getChatRooms().observeOn(Schedulers.from(jobExecutor))
                        .flatMapIterable(new Func1<List<IMChatRoom>, Iterable<IMChatRoom>>() {
                            @Override
                            public Iterable<IMChatRoom> call(List<IMChatRoom> imChatRooms) {
                                return imChatRooms;
                            }
                        })
                        .filter(new Func1<IMChatRoom, Boolean>() {
                            @Override
                            public Boolean call(IMChatRoom imChatRoom) {
                                String roomID = imChatRoom.getRoomID();
                                boolean result = true;
                                if (roomID.contains("TnG@sino")) {
                                    result = false;
                                }
                                return result;
                            }
                        })
                        .flatMap(new Func1<IMChatRoom, Observable<JSONObject>>() {
                            @Override
                            public Observable<JSONObject> call(final IMChatRoom imChatRoom) {
                                return Observable.just(new Pair<String, String>("unreadCount", imChatRoom.getUnreadCount() + ""))
                                        .mergeWith(
                                                messenger.getSingleUserChatRoomParticipants(imChatRoom.getRoomID())
                                                .flatMapIterable(new Func1<List<IMSingleUserChatRoomParticipant>, Iterable<IMSingleUserChatRoomParticipant>>() {
                                                    @Override
                                                    public Iterable<IMSingleUserChatRoomParticipant> call(List<IMSingleUserChatRoomParticipant> imSingleUserChatRoomParticipants) {
                                                        return imSingleUserChatRoomParticipants;
                                                    }
                                                })
                                                .filter(new Func1<IMSingleUserChatRoomParticipant, Boolean>() {
                                                    @Override
                                                    public Boolean call(IMSingleUserChatRoomParticipant imSingleUserChatRoomParticipant) {
                                                        return !imSingleUserChatRoomParticipant.getJID().equals(messenger.getUsrID());
                                                    }
                                                })
                                                .map(new Func1<IMSingleUserChatRoomParticipant, Pair<String, String>>() {
                                                    @Override
                                                    public Pair<String, String> call(IMSingleUserChatRoomParticipant imSingleUserChatRoomParticipant) {
                                                        return new Pair<String, String>("tngNumber",
                                                                messenger.extractIDFromJid(imSingleUserChatRoomParticipant.getJID()));
                                                    }
                                                }))
                                        .mergeWith(
                                                messenger.queryMessageRoomBased(imChatRoom.getRoomID(), 1, true, null)
                                                .flatMap(new Func1<IMMessage, Observable<Pair<String, String>>>() {
                                                    @Override
                                                    public Observable<Pair<String, String>> call(IMMessage imMessage) {
                                                        return Observable.just(
                                                                new Pair<String, String>("lastMsg", imMessage instanceof IMTextMessage ? ((IMTextMessage) imMessage).getStrMessage() : imMessage.toString()),
                                                                new Pair<String, String>("lastMsgDateTime", DateUtils.DATE_SERVER_IN.format(imMessage.getCreateTime())),
                                                                new Pair<String, String>("lastMsgSender", messenger.extractIDFromJid(imMessage.getSenderID())),
                                                                new Pair<String, String>("msgStatus", imMessage.getDirection().equals(IMMessage.IMMessageDirection.Outgoing) ? "SENT" : ""),
                                                                new Pair<String, String>("msgType", imMessage.getContentType().toString().toUpperCase()));
                                                    }
                                                }))
                                        .toList()
                                        .map(new Func1<List<Pair<String, String>>, JSONObject>() {
                                            @Override
                                            public JSONObject call(List<Pair<String, String>> pairs) {
                                                JSONObject jsonObject = new JSONObject();

                                                for (Pair<String, String> pair : pairs) {
                                                    try {
                                                        jsonObject.put(pair.first, pair.second);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                }

                                                return jsonObject;
                                            }
                                        });
                            }
                        })
                        .filter(new Func1<JSONObject, Boolean>() {
                            @Override
                            public Boolean call(JSONObject jsonObject) { // ignore empty chatRoom
                                return !jsonObject.isNull("lastMsg") && !jsonObject.isNull("tngNumber");
                            }
                        })
                        .toList()
                        .map(new Func1<List<JSONObject>, JSONObject>() {
                            @Override
                            public JSONObject call(List<JSONObject> jsonObjects) {
                                Pair<JSONObject, JSONObject> jsonPair = buildResponse(true, null, true);
                                JSONObject response = jsonPair.second;
                                JSONArray jsonArray = new JSONArray();

                                try {
                                    response.put("chatRooms", jsonArray);

                                    for (int i = 0; i < jsonObjects.size(); i++) {
                                        jsonArray.put(jsonObjects.get(i));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                return jsonPair.first;
                            }
                        })
                        .subscribe(new StubSubscriber<JSONObject>() {
                            @Override
                            public void onNext(final JSONObject jsonObject) {
                                Timber.d("Log all chat rooms: %s wa", jsonObject);

                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                Runnable myRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.callback(jsonObject);
                                    }
                                };
                                mainHandler.post(myRunnable);
                            }

                            @Override
                            public void onError(Throwable e) {
                                callback.callback("{\"status\": \"fail\"}");
                            }
                        });
            }
        });
    }

    private void registerRemoveChatRoomHandler() {
        ((WVJBBrowserView) this.browserView).registerHandlerForWebView("removeChatRoom", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("removeChatRoom data: %s", data);

                final VerySimpleMessenger messenger = ServantManager.getManager().getServant(MsgServants.VERY_SIMPLE_MESSENGER);

                try {
                    messenger.removeChatHistoryByRoomId(data.getString("tngNumber"));
                    callback.callback("{\"status\": \"success\"}");
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.callback("{\"status\": \"fail\"}");
                }
            }
        });
    }

    private void registerScreenTrackingHandler() {
        ((WVJBBrowserView) this.browserView).registerHandlerForWebView("screenTrackingGA", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("screenTrackingGA data: %s", data);

                try {
                    String screenName = data.getString("name");
                    ((BaseActivity) activity).sendGA(screenName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void registerEventTrackingHandler() {
        ((WVJBBrowserView) this.browserView).registerHandlerForWebView("eventTrackingGA", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("eventTrackingGA data: %s", data);

                try {
                    String category = data.getString("category");
                    String action = data.getString("action");
                    String label = data.getString("label");
                    Long value = data.optLong("value", null);

                    ((BaseActivity) activity).sendGAEvent(category, action, label, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private String extractMarkedPart(String textPart) {
        String key = null;
        Matcher explicitKeyGroupMatch = bracketedTokenPattern.matcher(textPart);
        if (explicitKeyGroupMatch.find()) {
            key = explicitKeyGroupMatch.group(1); // only case with 1 group
        }
        return key;
    }

    protected void registerDeviceInfoHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("getDeviceInfo", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, final WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("getDeviceInfo: %s", data.toString());

                // The check result is reported once it is available.
                CheckRoot checkRoot = new CheckRoot(ZygoteBridgedWebViewFragmentPresenter.this.activity, new CheckRoot.CheckRootListener() {
                    @Override
                    public void onResult(final Boolean ctsProfileMatch, final Boolean basicIntegrity, Boolean suRootCheck) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                sendDeviceInfo(callback, ctsProfileMatch, basicIntegrity);
                            }
                        });
                    }
                });
                checkRoot.start();
            }
        });
    }

    private void sendDeviceInfo(WVJBWebView.WVJBResponseCallback callback, Boolean ctsProfileMatch, Boolean basicIntegrity){
        JSONObject jsonObjAll = new JSONObject(); // {"data": jsonObj}
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObjAll.put("data", jsonObj);
            jsonObjAll.put("status", "success");
            jsonObj.put("device_token", Tools.getDeviceIdentifier(activity));
            jsonObj.put("imei", Tools.getIMEI(activity));
            jsonObj.put("imsi", Tools.getIMSI(activity));
            jsonObj.put("carrier", Tools.getSimOperator(activity));
            jsonObj.put("model", Tools.getDeviceModel());
            jsonObj.put("version", Tools.getBuildVersion());
            jsonObj.put("app_version", Tools.getAppVersion(activity));
            jsonObj.put("local_root_check", CheckRoot.checkRootOldMethodAction());
            jsonObj.put("cts_profile_match", ctsProfileMatch != null && !ctsProfileMatch ? "1" : "0");
            jsonObj.put("basic_integrity", basicIntegrity != null && !basicIntegrity ? "1" : "0");

            callback.callback(jsonObjAll.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            callback.callback("{\"status\": \"fail\"}");
        }
    }

    protected void registerUrlSchemeHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("getURLScheme", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("getURLScheme");

                UncommittedUriHolder uriOwner = (UncommittedUriHolder) activity;
                boolean needLogin = !HybridCache.getInstance().getWebStrStore().hasSetConsumerCache();
                Uri uncommittedUri = uriOwner.getUncommittedUri();
                boolean hasNoUncommittedUri = uncommittedUri == null;
                String uncommittedUriString = hasNoUncommittedUri ? null : uncommittedUri.toString();
                Pair<JSONObject, JSONObject> pair = buildResponse(!hasNoUncommittedUri, null, true);
                JSONObject response = pair.second;
                try {
                    response.put("uri", uncommittedUriString);
                    response.put("needLogin", needLogin);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.callback(pair.first.toString());
            }
        });
    }

    protected void registerOpenBrowserHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("openBrowser", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("openBrowser: %s", data.toString());

                try {
                    String url = data.getString("url");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(url));
                    activity.startActivity(browserIntent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void registerOpenOtherAppHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("openOtherApp", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("openOtherApp: %s", data.toString());

                try {
                    String url = data.getString("url");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(url));
                    activity.startActivity(browserIntent);

                    Pair<JSONObject, JSONObject> pair = buildResponse(true, null, false);
                    callback.callback(pair.first);
                } catch (Exception e) {
                    e.printStackTrace();
                    Pair<JSONObject, JSONObject> pair = buildResponse(false, null, false);
                    callback.callback(pair.first);
                }
            }
        });
    }

    protected void registerAppVersionHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("getAppVersion", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("getAppVersion: %s", data.toString());

                JSONObject jsonObjAll = new JSONObject(); // {"data": jsonObj}
                try {
                    jsonObjAll.put("status", "success");
                    JSONObject jsonObj = new JSONObject();
                    jsonObjAll.put("data", jsonObj);
                    jsonObj.put("app_version", AppBuildConfig.getInstance().getVersionName());
                    callback.callback(jsonObjAll.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void registerLogoutHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("logout", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, final WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("logout: %s", data.toString());

                final boolean cleanUserData = data.optBoolean("cleanUserData", false);
                cache.clearToken();
                cache.removeObj(ObjKeys.KEY_TOKEN_NATIVE_STR_WRAPPER);

                if (!cleanUserData) {
                    ((Restartable) activity).restart();
                    return ;
                }

                final VerySimpleMessenger messenger = ServantManager.getManager().getServant(MsgServants.VERY_SIMPLE_MESSENGER);
                final MessengerManager messengerManager = ServantManager.getManager().getServant(MsgServants.MESSENGER_MANAGER);

                messenger.getChatRooms().observeOn(Schedulers.from(jobExecutor))
                        .flatMapIterable(new Func1<List<IMChatRoom>, Iterable<IMChatRoom>>() {
                            @Override
                            public Iterable<IMChatRoom> call(List<IMChatRoom> imChatRooms) {
                                return imChatRooms;
                            }
                        })
                        .flatMap(new Func1<IMChatRoom, Observable<Boolean>>() {
                            @Override
                            public Observable<Boolean> call(IMChatRoom imChatRoom) {
                                return messenger.removeChatHistoryByRoomId(imChatRoom.getRoomID());
                            }
                        })
                        .subscribe(new StubSubscriber<Boolean>() {
                            @Override
                            public void onCompleted() {
                                messengerManager.disconnectForM800Observable(new ResultListener<Void>() {
                                    @Override
                                    public void onResult(boolean isSuccess, Void error) {

                                        File mediaDir = new File(PermanentStorage.getInstance().getIMDir(), "media");
                                        Timber.d("mediaDir data: %s", mediaDir.getAbsolutePath());
                                        if (mediaDir.exists())
                                            baseRepo.deleteFile(mediaDir);
                                        File cacheDir = new File(PermanentStorage.getInstance().getIMDir(), "cache");
                                        Timber.d("cacheDir data: %s", cacheDir.getAbsolutePath());
                                        if (cacheDir.exists())
                                            baseRepo.deleteFile(cacheDir);
                                        new HandleJSCallCleanUserCache(
                                                baseRepo,
                                                jobExecutor,
                                                mainThreadScheduler
                                        ).buildUseCaseObservable()
                                        .onErrorResumeNext(new Func1<Throwable, Observable<? extends APIResultEntity>>() {
                                            @Override
                                            public Observable<? extends APIResultEntity> call(Throwable throwable) {
                                                return Observable.just(new APIResultEntity()
                                                        .setTaskKey("COMMON_JS_CLEAN_USER_CACHE")
                                                        .setProcessStatus(true));
                                            }
                                        })
                                        .subscribe(new StubSubscriber<APIResultEntity>(){
                                            @Override
                                            public void onCompleted() {
                                                ((Restartable) activity).restart();
                                            }
                                        });
                                    }
                                });
                            }
                        });
            }
        });
    }

    protected void registerCleanUserCacheHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("cleanUserCache", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("cleanUserCache: %s", data.toString());
                new HandleJSCallCleanUserCache(
                        baseRepo,
                        jobExecutor,
                        mainThreadScheduler
                )
                        .setDataJsonObject(data)
                        .setWVJBResponseCallback(new CallbackWrapperInMainThreadImpl(callback))
                        .executeWithAutoJSBridgeCallback(createGoldenSubscriber());
            }
        });
    }

    protected void registerSetCacheHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("setCache", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                new HandleJSCallSaveCache(
                        baseRepo,
                        jobExecutor,
                        mainThreadScheduler
                )
                        .setDataJsonObject(data)
                        .setWVJBResponseCallback(new CallbackWrapperInMainThreadImpl(callback))
                        .executeWithAutoJSBridgeCallback(createGoldenSubscriber());
            }
        });
    }

    protected void registerGetCacheHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("getCache", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {

                new HandleJSCallGetCache(
                        baseRepo,
                        jobExecutor,
                        mainThreadScheduler
                )
                        .setDataJsonObject(data)
                        .setWVJBResponseCallback(new CallbackWrapperInMainThreadImpl(callback))
                        .executeWithAutoJSBridgeCallback(createGoldenSubscriber());
            }
        });
    }

    protected void registerEncodeHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("encode", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("encode: %s", data.toString());

                new HandleJSCallEncrypt(
                        baseRepo,
                        jobExecutor,
                        mainThreadScheduler
                )
                        .setWVJBResponseCallback(new CallbackWrapperInMainThreadImpl(callback))
                        .setDataJsonObject(data)
                        .executeWithAutoJSBridgeCallback(createGoldenSubscriber());
            }
        });
    }

}
