package com.ellanix.tng.base.presentation.presenter.fragment;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.ContactsContract;

import com.data.ellanix.tng.consumer.cache.FileManager;
import com.data.ellanix.tng.consumer.crypto.FingerPrintHelper;
import com.data.ellanix.tng.consumer.model.ActivityResultListener;
import com.data.ellanix.tng.consumer.source.BaseRepoFactory;
import com.data.ellanix.tng.consumer.subscriber.GoldenAPISessionSubscriber;
import com.data.ellanix.tng.consumer.subscriber.session.APIResultSession;
import com.data.ellanix.tng.consumer.util.AudioRecordHelper;
import com.data.ellanix.tng.consumer.util.Tools;
import com.data.ellanix.tng.consumer.util.permission.TNGPermissionMgr;
import com.domain.sinodynamic.tng.consumer.exception.BaseDomainRuntimeException;
import com.domain.sinodynamic.tng.consumer.exception.CriticalResIsNullException;
import com.domain.sinodynamic.tng.consumer.function.Action00;
import com.domain.sinodynamic.tng.consumer.function.Action03;
import com.domain.sinodynamic.tng.consumer.interactor.StubSubscriber;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.HandleJSLoginFlow;
import com.domain.sinodynamic.tng.consumer.interactor.listener.APIResultGenericListener;
import com.domain.sinodynamic.tng.consumer.interactor.listener.DoNothingListener;
import com.domain.sinodynamic.tng.consumer.interactor.subscriber.PrintSubscriber;
import com.domain.sinodynamic.tng.consumer.interfacee.FriendServant;
import com.domain.sinodynamic.tng.consumer.interfacee.ResultListener;
import com.domain.sinodynamic.tng.consumer.interfacee.ResultListener2;
import com.domain.sinodynamic.tng.consumer.json.JSONArray;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.AndroidContact;
import com.domain.sinodynamic.tng.consumer.model.io.Pair;
import com.domain.sinodynamic.tng.consumer.model.rerevamp.menu.control.MenuControl;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.domain.sinodynamic.tng.consumer.servant.Servants;
import com.domain.sinodynamic.tng.consumer.util.AES;
import com.domain.sinodynamic.tng.consumer.util.Md5Util;
import com.domain.sinodynamic.tng.consumer.util.TextUtils;
import com.gzsll.jsbridge.WVJBWebView;
import com.dradatro.libpciframework.PCIFramework;
import com.ellanix.tng.base.R;
import com.ellanix.tng.base.m800.MsgServants;
import com.ellanix.tng.base.m800.very.simple.VerySimpleMessenger;
import com.ellanix.tng.base.model.jsbridge.CallbackWrapperInMainThreadImpl;
import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeHandler;
import com.ellanix.tng.base.receiver.SmsReceiver;
import com.ellanix.tng.base.view.WVJBBrowserView;
import com.ellanix.tng.base.view.fragment.BaseWebViewFragment;
import com.ellanix.tng.base.view.jsbridge.MyWVJBHandler;
import com.ellanix.tng.base.view.jsbridge.WVJBHandlerContainer;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

import timber.log.Timber;

// Presenter that wires web view bridge handlers (contacts, camera, OCR, OTP reading,
// audio recording, navigation and phone calls) to native code.
public class ZygoteBridgedWebViewFragmentPresenter<T extends ErrorCodeHandler, B extends BaseWebViewFragment, K extends WVJBBrowserView> extends BaseWebViewFragmentPresenter<T, B, K> {

    private String cachedKey;
    private Uri pendingUri;

    private String otpPrefix;
    private static final Pattern bracketedTokenPattern = Pattern.compile("_(.*?)@");
    private int otpLength;
    private static final String BRIDGE_REQUEST_CODE_SCAN_RESULT_KEY = "BRIDGE_REQUEST_CODE_SCAN_RESULT";
    private SmsReceiver smsReceiver;
    private MediaPlayer mediaPlayer;
    private float lastPosition = -1f;
    private BaseRepo baseRepo = BaseRepoFactory.getFactory().generate(BaseRepoFactory.AppRepoMode.NORMAL);
    private LinkedList<Action00> pendingActions = new LinkedList<>();
    private ServantManager servantManager = ServantManager.getManager();
    private AudioRecordHelper audioRecordHelper = new AudioRecordHelper(permanentStorage.getUsrAudioDir());

    private boolean brightnessOverridden;
    private String currentUrl;

    private FingerPrintHelper fingerPrintHelper;
    private static final String FINISH_ACTIVITY_ON_SAVE_KEY = "finishActivityOnSaveCompleted";

    private boolean apiRequested = false;

    private WVJBHandlerContainer[] wvjbHandlerContainers = new WVJBHandlerContainer[]{

            new WVJBHandlerContainer<>()
                    .setWVJBHandler(new MyWVJBHandler() {
                        @Override
                        public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                            Timber.d("testPermissionGet");

                            Pair p = buildResponse(true, null, false);
                            callback.callback(p.first);
                        }
                    })
                    .setHandlerName("testPermissionGet")
                    .addPermissions(permission.CAMERA, permission.ACCESS_COARSE_LOCATION)
            ,


            new WVJBHandlerContainer<>()
                    .setHandlerName("getCurrentLocation")
                    .addPermissions(permission.ACCESS_COARSE_LOCATION)
                    .setWVJBHandler(new MyWVJBHandler() {
                        @Override
                        public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                            //request location update first, this will be saved in last location.
                            ((BaseWebViewFragment) fragmentView).requestLocationUpdate();

                            Timber.d("getCurrentLocation data: %s", data);

                            Location lastLocation = ((BaseWebViewFragment) fragmentView).getLastLocation();
                            Timber.d("TNGPermissionMgr.isAllPermissionGranted(baseFragment.activity(), new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}) lastLocation: %s", lastLocation);

                            if (lastLocation != null) {
                                double latitude = lastLocation.getLatitude();
                                double longitude = lastLocation.getLongitude();
                                callback.callback(buildLocationJson(latitude, longitude));
                            } else {
                                callback.callback("{\"status\": \"fail\"}");
                            }
                        }
                    })
            ,

            new WVJBHandlerContainer<>()
                    .setHandlerName("takeDocPhoto")
                    .addPermissions(permission.CAMERA)
                    .setWVJBHandler(new MyWVJBHandler() {
                        @Override
                        public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                            Timber.d("takeDocPhoto: %s", data.toString());
                            try {
                                String type = data.getString("type");
                                String msg = data.getString("msg");
                                String language = data.getString("language");
                                String doc_capture = baseRepo.getLanguageFromNativeJson(language, "doc_capture");
                                String doc_cancel = baseRepo.getLanguageFromNativeJson(language, "doc_cancel");
                                String doc_drop = baseRepo.getLanguageFromNativeJson(language, "doc_drop");
                                String doc_confirm = baseRepo.getLanguageFromNativeJson(language, "doc_confirm");
                                Intent intent = PCIFramework.getInstance().makeIntentToPciFramework(activity, type, msg, language, doc_capture, doc_cancel, doc_confirm, doc_drop);

                                ((BaseWebViewFragment) fragmentView).registerActivityResultListener(new ActivityResultListener() {
                                    @Override
                                    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
                                        Timber.d("takeDocPhoto onActivityResult requestCode: %s resultCode: %s intent: %s", requestCode, resultCode, intent);

                                        boolean handled = false;

                                        if (9 == requestCode) {
                                            if (resultCode == Activity.RESULT_OK) {
                                                Timber.d("RESULT_OK of TakeDocPhoto: intent: %s", intent);
                                                if (intent != null) {
                                                    Tools.logBundle(intent.getExtras());
                                                }
                                            }

                                            getTopPresenter().callTakeDocPhotoCallback(resultCode == Activity.RESULT_OK ? "success" :
                                                    (resultCode == Activity.RESULT_CANCELED ? "cancel" : "fail"));

                                            handled = true;
                                        }

                                        return handled;
                                    }

                                    @Override
                                    public boolean removeOnDoneSomething() {
                                        return true;
                                    }
                                });

                                ((BaseWebViewFragment) fragmentView).startActivityForResult(intent, 9);
                            } catch (JSONException e) {
                                e.printStackTrace();

                                callback.callback("{\"status\": \"fail\"}");
                            }
                        }
                    })
            ,

            new WVJBHandlerContainer<>()
                    .setHandlerName("addContact")
                    .addPermissions(permission.READ_CONTACTS)
                    .setWVJBHandler(new MyWVJBHandler() {
                        @Override
                        public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                            Timber.d("addContact data: %s", data);

                            if (TNGPermissionMgr.isPermissionGranted(permission.READ_CONTACTS)) {
                                Intent intent = new Intent(Intent.ACTION_INSERT);
                                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                                intent.putExtra(ContactsContract.Intents.Insert.PHONE, "")
                                        .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                                                ContactsContract.CommonDataKinds.Phone.TYPE_MAIN);
                                intent.putExtra(FINISH_ACTIVITY_ON_SAVE_KEY, true);

                                ((BaseWebViewFragment) fragmentView).registerActivityResultListener(new ActivityResultListener() {
                                    @Override
                                    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
                                        boolean handled = false;

                                        if (8 == requestCode) {

                                            if (resultCode == Activity.RESULT_OK) {
                                                Timber.d("RequestIds.INSERT_CONTACT == requestCode intent: %s uri: %s", intent, intent != null ? intent.getData() : null);

                                                if (intent != null) {
                                                    Tools.logBundle(intent.getExtras());

                                                    FriendServant friendServant = ServantManager.getManager().getServant(Servants.FRIEND_MANAGER);
                                                    if (friendServant.checkHasAllPermission()) {

                                                        friendServant.requestFriendListFromLocal(new ResultListener2<List<AndroidContact>, Throwable>() {
                                                            @Override
                                                            public void onResult(boolean success, List<AndroidContact> androidContacts, Throwable throwable) {

                                                                Timber.d("onResult List<AndroidContact>: %s", androidContacts);

                                                                if (success && androidContacts != null) {
                                                                    Pair p = buildResponse(true, null, true);

                                                                    JSONObject contentError = (JSONObject) p.second;

                                                                    JSONArray jsonArray = new JSONArray();
                                                                    try {
                                                                        contentError.put("contactList", jsonArray);
                                                                        for (AndroidContact androidContact : androidContacts) {
                                                                            JSONObject jsonObject = new JSONObject();

                                                                            jsonObject.put("contactName", androidContact.getRawDisplayName());
                                                                            jsonObject.put("mobileNo", androidContact.getRawPhoneNumber());
                                                                            jsonObject.put("contactId", androidContact.getData__ID());
                                                                            jsonObject.put("lookupKey", androidContact.getLookupKey());

                                                                            jsonArray.put(jsonObject);
                                                                        }
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }

                                                                    Timber.d("pair.first.toString(): %s", p.first.toString());
                                                                    callback.callback(p.first.toString());
                                                                } else {
                                                                    callback.callback("{\"status\": \"fail\"}");
                                                                }


                                                            }
                                                        });
                                                    }
                                                } else {
                                                    callback.callback("{\"status\": \"fail\"}");
                                                }

                                            } else {
                                                callback.callback("{\"status\": \"cancel\"}");
                                            }

                                            handled = true;
                                        }

                                        return handled;
                                    }

                                    @Override
                                    public boolean removeOnDoneSomething() {
                                        return true;
                                    }
                                });

                                ((BaseWebViewFragment) fragmentView).startActivityForResult(intent, 8);
                            } else {
                                JSONObject jsonObject = (JSONObject) buildResponse(false, "E0002", false).first;

                                callback.callback(jsonObject.toString());
                            }
                        }
                    })
            ,


            new WVJBHandlerContainer<>()
                    .setHandlerName("editContact")
                    .addPermissions(permission.READ_CONTACTS)
                    .setWVJBHandler(new MyWVJBHandler() {
                        @Override
                        public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                            Timber.d("editContact data: %s", data);

                            if (!TNGPermissionMgr.isPermissionGranted(permission.READ_CONTACTS)) {
                                callback.callback("{\"status\": \"fail\"}");
                                return;
                            }

                            try {
                                String contactId = data.getString("contactId");
                                String lookupKey = data.getString("lookupKey");

                                Intent intent = new Intent(Intent.ACTION_EDIT);

                                Uri lookupUri = ContactsContract.Contacts.getLookupUri(Long.valueOf(contactId), lookupKey);
                                intent.setDataAndType(lookupUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                                intent.putExtra(FINISH_ACTIVITY_ON_SAVE_KEY, true);

                                ((BaseWebViewFragment) fragmentView).registerActivityResultListener(new ActivityResultListener() {
                                    @Override
                                    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
                                        boolean handled = false;

                                        if (7 == requestCode) {

                                            Timber.d("RequestIds.EDIT_CONTACT == requestCode intent: %s uri: %s", intent, intent != null ? intent.getData() : null);

                                            if (intent != null) {
                                                Tools.logBundle(intent.getExtras());
                                            }

                                            boolean done = false;
                                            if (resultCode == Activity.RESULT_OK && intent != null) {
                                                Timber.d("resultCode == Activity.RESULT_OK");
                                                Uri uri = intent.getData();

                                                String lookupKey = Tools.getLookupKeyFromUri(uri);
                                                queryContactByLookupKey(lookupKey, new ResultListener<JSONObject>() {
                                                    @Override
                                                    public void onResult(boolean success, JSONObject reply) {
                                                        callback.callback(reply == null ? "{\"status\": \"fail\"}" : reply);
                                                    }
                                                });

                                                done = true;
                                            }

                                            if (!done) {
                                                callback.callback("{\"status\": \"fail\"}");
                                            }

                                            handled = true;
                                        }


                                        return handled;
                                    }

                                    @Override
                                    public boolean removeOnDoneSomething() {
                                        return true;
                                    }
                                });

                                ((BaseWebViewFragment) fragmentView).startActivityForResult(intent, 7);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    })
            ,

            new WVJBHandlerContainer<>()
                    .setHandlerName("getContactList")
                    .addPermissions(permission.READ_CONTACTS)
                    .setWVJBHandler(new MyWVJBHandler() {
                        @Override
                        public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                            Timber.d("getContactList data: %s", data);

                            FriendServant friendServant = ServantManager.getManager().getServant(Servants.FRIEND_MANAGER);
                            if (friendServant.checkHasAllPermission()) {

                                friendServant.requestFriendListFromLocal(new ResultListener2<List<AndroidContact>, Throwable>() {
                                    @Override
                                    public void onResult(boolean success, List<AndroidContact> androidContacts, Throwable throwable) {

                                        Timber.d("onResult List<AndroidContact>: %s", androidContacts);

                                        if (success && androidContacts != null) {
                                            Pair p = buildResponse(true, null, true);

                                            JSONObject contentError = (JSONObject) p.second;

                                            JSONArray jsonArray = new JSONArray();
                                            try {
                                                contentError.put("contactList", jsonArray);
                                                for (AndroidContact androidContact : androidContacts) {
                                                    JSONObject jsonObject = new JSONObject();

                                                    jsonObject.put("contactName", androidContact.getRawDisplayName());
                                                    jsonObject.put("mobileNo", androidContact.getRawPhoneNumber());
                                                    jsonObject.put("contactId", androidContact.getData__ID());
                                                    jsonObject.put("lookupKey", androidContact.getLookupKey());

                                                    jsonArray.put(jsonObject);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            callback.callback(p.first.toString());
                                        } else {
                                            callback.callback("{\"status\": \"fail\"}");
                                        }
                                    }
                                });
                            } else {
                                Timber.d("No permission for getContactList");
                                callback.callback("{\"status\": \"fail\"}");
                            }

                        }
                    })
            ,

            new WVJBHandlerContainer<>()
                    .setHandlerName("loginRequest")
                    .setWVJBHandler(new MyWVJBHandler() {
                        @Override
                        public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                            Timber.d("loginRequest, data: %s", data);


                            new HandleJSLoginFlow(BaseRepoFactory.getFactory().generate(BaseRepoFactory.AppRepoMode.NORMAL), jobExecutor, mainThreadScheduler)
                                    .setWVJBResponseCallback(new CallbackWrapperInMainThreadImpl(callback))
                                    .setDataJsonObject(data)
                                    .executeWithAutoJSBridgeCallback(new GoldenAPISessionSubscriber() {
                                        @Override
                                        public APIResultGenericListener<APIResultEntity> buildAPIGenericListener() {
                                            return new DoNothingListener<APIResultEntity>() {

                                                @Override
                                                public void onException(Throwable e) {
                                                    super.onException(e);
                                                    e.printStackTrace();
                                                }

                                                private String extractMediaCode(String data) {
                                                    String ret = null;
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(data);

                                                        JSONArray mediaArray = jsonObject.getJSONArray("media");

                                                        Timber.d("mediaArray: %s", (mediaArray));
                                                        JSONObject mediaItem = null;

                                                        for (int i = 0; i < mediaArray.length(); i++) {
                                                            mediaItem = mediaArray.getJSONObject(i);

                                                            if (mediaItem.getInt("tngCardTypeId") == 1) {
                                                                // found the target.
                                                                break;
                                                            }

                                                            mediaItem = null;
                                                        }

                                                        ret = mediaItem == null ? null : mediaItem.getString("mediaCode");
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    return ret;
                                                }

                                                @Override
                                                public void onCompleted() {
                                                    super.onCompleted();

                                                    boolean allSuccess = ((APIResultSession) getSession()).isAllItemUnitSuccess();
                                                    String taskKey = "COMMON_JS_LOGIN";
                                                    APIResultEntity entity = (APIResultEntity) ((APIResultSession) getSession()).getItemByTaskKey(taskKey).getItem();
                                                    VerySimpleMessenger verySimpleMessenger = ServantManager.getManager().getServant(MsgServants.VERY_SIMPLE_MESSENGER);

                                                    Timber.d("Login all Success: %s", allSuccess);
                                                    if (allSuccess) {
                                                        Observable.just(((String) (entity.getArbitraryObj())))
                                                                .observeOn(jobExecutor.getScheduler())
                                                                .map(new Func1<String, String>() {
                                                                    @Override
                                                                    public String call(String s) {
                                                                        return extractMediaCode(s);
                                                                    }
                                                                })
                                                                .doOnNext(new Action1<String>() {
                                                                    @Override
                                                                    public void call(String tngNumberInResp) {
                                                                        if (tngNumberInResp == null) {
                                                                            throw new CriticalResIsNullException("TNG number cannot be extracted", null);
                                                                        }

                                                                        saveWebCache("OOOOPPPPPIIIITNG_NUMBER", tngNumberInResp);
                                                                    }
                                                                })
                                                                .flatMap(new Func1<String, Observable<Boolean>>() {
                                                                    @Override
                                                                    public Observable<Boolean> call(final String tngNumberFromResp) {

                                                                        Observable o = Observable.just(true);

                                                                        // a messenger signed up with another TNG number is deactivated before signing up again
                                                                        if (VerySimpleMessenger.MessengerStatus.SIGNED_UP.equals(verySimpleMessenger.getStatus()) ||
                                                                                VerySimpleMessenger.MessengerStatus.CONNECTED.equals(verySimpleMessenger.getStatus())) {
                                                                            if (tngNumberFromResp.equals(verySimpleMessenger.getTngIDSignedUp())) {
                                                                                // already signed up with this number
                                                                                return o;
                                                                            } else {
                                                                                o = o.flatMap(new Func1<Boolean, Observable<Boolean>>() {
                                                                                    @Override
                                                                                    public Observable<Boolean> call(Boolean aBoolean) {
                                                                                        return verySimpleMessenger.deactivateACSimply();
                                                                                    }
                                                                                });
                                                                            }
                                                                        }


                                                                        o = o.flatMap(new Func1<Boolean, Observable<Boolean>>() {
                                                                            @Override
                                                                            public Observable<Boolean> call(Boolean aBoolean) {
                                                                                return verySimpleMessenger.signUpSimply(tngNumberFromResp, null, false);
                                                                            }
                                                                        });

                                                                        return o;
                                                                    }
                                                                })
                                                                .flatMap(new Func1<Boolean, Observable<Boolean>>() {
                                                                    @Override
                                                                    public Observable<Boolean> call(Boolean aBoolean) {

                                                                        if (!aBoolean) {
                                                                            throw new BaseDomainRuntimeException("Oh no cannot sign up for m800 due to unknown reason");
                                                                        } else {
                                                                            ((BaseWebViewFragment) fragmentView).afterM800SignUp();
                                                                            return verySimpleMessenger.connectSimply();
                                                                        }
                                                                    }
                                                                })
                                                                .flatMap(new Func1<Boolean, Observable<Boolean>>() {
                                                                    @Override
                                                                    public Observable<Boolean> call(Boolean aBoolean) {

                                                                        if (!aBoolean) {
                                                                            throw new BaseDomainRuntimeException("Oh no cannot connect to M800 due to unknown reason");
                                                                        } else {
                                                                            ((BaseWebViewFragment) fragmentView).afterM800Connect();
                                                                            return verySimpleMessenger.refreshPushService();
                                                                        }
                                                                    }
                                                                })
                                                                .subscribe(new StubSubscriber<Boolean>() {
                                                                    @Override
                                                                    public void onError(Throwable e) {
                                                                        e.printStackTrace();
                                                                    }

                                                                    @Override
                                                                    public void onNext(Boolean aBoolean) {
                                                                        if (aBoolean) {
                                                                            Timber.d("Connect to M800 in Login request");

                                                                            String taskKey = "COMMON_JS_LOGIN";
                                                                            APIResultEntity entity = (APIResultEntity) ((APIResultSession) getSession()).getItemByTaskKey(taskKey).getItem();

                                                                            try {
                                                                                JSONObject jsonObject = new JSONObject((String) entity.getArbitraryObj());

                                                                                verySimpleMessenger.setUsername(jsonObject.getJSONObject("consumer").getString("name"));
                                                                            } catch (Exception e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        }



                                                                    }
                                                                });
                                                    }
                                                }


                                            };
                                        }
                                    });
                        }
                    })
            ,


            new WVJBHandlerContainer<>()
                    .setHandlerName("clearDocPhoto")
                    .setWVJBHandler(new MyWVJBHandler() {
                        @Override
                        public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                            Timber.d("clearDocPhoto data: %s", data);

                            try {
                                String type = data.getString("type");
                                File photo = PCIFramework.getInstance().getFileAccordingToType(type);

                                Timber.d("file to be deleted : %s exists: %s", photo, photo.exists());
                                if (photo.exists()) {
                                    photo.delete();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    })
            ,

            new WVJBHandlerContainer<>()
                    .setHandlerName("openAppSetting")
                    .setWVJBHandler(new MyWVJBHandler() {
                        @Override
                        public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                            Timber.d("openAppSetting data: %s", data);

                            String type = null;
                            try {
                                type = data.getString("type");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            openBiometricSettings(type);
                        }
                    })
            //link to settings screen
            ,

            new WVJBHandlerContainer<>()
                    .setHandlerName("openOCR")
                    .addPermissions(permission.CAMERA)
                    .setWVJBHandler(new MyWVJBHandler() {
                        @Override
                        public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                            Timber.d("openOCR data: %s", data);

                            String type = null, language = "en";

                            try {
                                type = data.getString("type");
                                language = data.getString("language");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (type == null) {
                                throw new CriticalResIsNullException("Type should not be null", null);
                            }

                            final String ocrType = type;

                            ((BaseWebViewFragment) fragmentView).registerActivityResultListener(new ActivityResultListener() {
                                @Override
                                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                                    Timber.d("onActivityResult requestCode: %s resultCode: %s data: %s", requestCode, resultCode, data);

                                    boolean handled = false;

                                    if (requestCode == 10) {
                                        if (resultCode == CardIOActivity.RESULT_BACK_PRESSED || resultCode == Activity.RESULT_CANCELED) {
                                            callWebViewOpenOCRCallback(null, false, true); // scan cancelled by the user
                                        } else {

                                            CreditCard detectedCard = null;
                                            boolean del = false;
                                            if (data != null) {
                                                detectedCard = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

                                                byte[] bitmapByteArray = data.getByteArrayExtra(CardIOActivity.EXTRA_CAPTURED_CARD_IMAGE);
                                                Timber.d("detectedCard: %s bitmapByteArray Size: %s", detectedCard, bitmapByteArray == null ? null : bitmapByteArray.length);

                                                if (bitmapByteArray != null) {
                                                    final File imageFile = new File(PCIFramework.getInstance().getSaveFolder(), Md5Util.md5Hex(ocrType));



                                                    final String imagePath = imageFile.getAbsolutePath();

                                                    final CreditCard finalDetectedCard = detectedCard;
                                                    Observable.fromCallable(new Callable<String>() {
                                                        @Override
                                                        public String call() throws Exception {
                                                            byte[] base64EncryptKey = new byte[24]; // placeholder key

                                                            String encryptdata = new AES(baseRepo).encode(base64EncryptKey, bitmapByteArray);

                                                            //write encryptdata to file
                                                            new FileManager().writeToFile(imageFile, encryptdata);

                                                            return imagePath;
                                                        }
                                                    })
                                                            .subscribeOn(backgroundThreadScheduler.getScheduler())
                                                            .observeOn(mainThreadScheduler.getScheduler())
                                                            .subscribe(new PrintSubscriber<String>() {
                                                                @Override
                                                                public void onCompleted() {
                                                                    super.onCompleted();

                                                                    callWebViewOpenOCRCallback(finalDetectedCard, true, false);
                                                                }

                                                                @Override
                                                                public void onError(Throwable e) {
                                                                    super.onError(e);

                                                                    callWebViewOpenOCRCallback(finalDetectedCard, false, false);
                                                                }
                                                            })

                                                    ;

                                                    del = true;


                                                }


                                            }

                                            if (!del) {
                                                callWebViewOpenOCRCallback(detectedCard, false, false);
                                            }
                                        }

                                        handled = true;

                                    }

                                    return handled;
                                }

                                @Override
                                public boolean removeOnDoneSomething() {
                                    return true;
                                }
                            });

                            openCardIoScanner(language);
                        }
                    })
            //link app scanner plugin
            ,

            new WVJBHandlerContainer<>()
                    .setHandlerName("startReadingOTP")
                    .addPermissions(permission.RECEIVE_SMS)
                    .setWVJBHandler(new MyWVJBHandler() {
                        @Override
                        public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                            Timber.d("startReadingOTP data: %s", data);

                            try {
                                String prefix = data.getString("prefix");
                                int length = data.getInt("length");

                                Timber.d("startReadingOTP prefix: %s length: %s", prefix, length);

                                startOtpListening(prefix, length);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.callback("{\"status\": \"fail\"}");
                            }
                        }
                    })
            ,

            new WVJBHandlerContainer<>()
                    .setHandlerName("stopReadingOTP")
                    .setWVJBHandler(new WVJBWebView.WVJBHandler() {
                        @Override
                        public void request(Object data, WVJBWebView.WVJBResponseCallback callback) {
                            Timber.d("stopReadingOPT");


                            resetOtpListening();
                        }
                    })
            ,

            new WVJBHandlerContainer<>()
                    .setHandlerName("navigateToScannerView")
                    .setWVJBHandler(new MyWVJBHandler() {
                        @Override
                        public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                            Timber.d("navigateToScannerView data: %s", data);

                            try {
                                String menuKey = data.optString("menuKey");
                                String path = data.optString("path");
                                String params = data.optString("params");
                                String type = data.getString("type");
                                Integer transition = data.optInt("transition");
                                Integer transitionBack = data.isNull("transitionBack") ? -1 : data.optInt("transitionBack");

                                if (transitionBack == -1) {
                                    transitionBack = mapTransitionFlag(transition);
                                }
                                currentUrl = menuKey;
                                MenuControl menuControl = getMenuControl(menuKey);

                                Timber.d("navigate menuKey: %s path: %s params: %s type: %s transition: %s menuControl: %s", menuKey, path, params, type, transition, menuControl);

                                if (menuControl != null) {
                                    Timber.d("menuControl != null");
                                    navigateToMenuControl(menuControl, params, type, transition, transitionBack, callback, false);
                                } else if (!TextUtils.isEmpty(path)) {
                                    Timber.d("! TextUtils.isEmpty(path)");
                                    openFragment(path, params, type, transition, transitionBack, false, false);
                                } else {
                                    Pair p = buildResponse(false, "E0002", false);
                                    callback.callback(p.first.toString());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();

                                Pair p = buildResponse(false, "E0002", false);
                                callback.callback(p.first.toString());
                            }
                        }
                    })
            ,

            new WVJBHandlerContainer<>()
                    .setHandlerName("startAudioRecord")
                    .addPermissions(permission.RECORD_AUDIO)
                    .setWVJBHandler(new MyWVJBHandler() {
                        @Override
                        public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                            Timber.d("startAudioRecord data: %s", data);

                            try {
                                String tempFolderPath = data.getString("tempFolderPath");

                                File saveDir = new File(permanentStorage.getUsrAudioDir(), tempFolderPath);
                                if (!isWithinDir(new File(permanentStorage.getUsrAudioDir(), "."), saveDir)) {
                                    callback.callback("{\"status\": \"fail\"}");
                                    return;
                                }

                                audioRecordHelper.setSaveDir(saveDir);

                                audioRecordHelper.setUpRecorder();

                                try {
                                    audioRecordHelper.startRecording();

                                    Pair p = buildResponse(true, null, false);
                                    callback.callback(p.first);
                                } catch (Exception e) {
                                    e.printStackTrace();

                                    Pair p = buildResponse(false, null, false);
                                    callback.callback(p.first);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.callback("{\"status\": \"fail\"}");
                            }
                        }
                    })
            ,


            new WVJBHandlerContainer<>()
                    .setHandlerName("stopAudioRecord")
                    .addPermissions(permission.RECORD_AUDIO)
                    .setWVJBHandler(new MyWVJBHandler() {
                        @Override
                        public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                            Timber.d("stopAudioRecord data: %s", data);

                            try {
                                audioRecordHelper.stopRecording();

                                Pair<JSONObject, JSONObject> p = buildResponse(true, null, true);

                                p.second.put("tempFilePath", audioRecordHelper.getOutputPath());

                                callback.callback(p.first);
                            } catch (Exception e) {
                                e.printStackTrace();

                                callback.callback("{\"status\": \"fail\"}");
                            }
                        }
                    })
            ,


            new WVJBHandlerContainer<>()
                    .setHandlerName("cancelAudioRecord")
                    .addPermissions(permission.RECORD_AUDIO)
                    .setWVJBHandler(new MyWVJBHandler() {
                        @Override
                        public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                            Timber.d("cancelAudioRecord data: %s", data);

                            try {
                                audioRecordHelper.stopRecording();

                                // delete file
                                File file = new File(audioRecordHelper.getOutputPath());
                                if (file.exists()) {
                                    file.delete();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Pair p = buildResponse(true, null, false);
                            callback.callback(p.first);
                        }
                    })
            ,

            new WVJBHandlerContainer<>()
                    .setHandlerName("playNotificationSound")
                    .setWVJBHandler(new MyWVJBHandler() {
                        @Override
                        public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                            Timber.d("playNotificationSound data: %s", data);

                            if (mediaPlayer == null) {
                                mediaPlayer = MediaPlayer.create(((BaseWebViewFragment) fragmentView).getActivity(), R.raw.push_sound);
                            }

                            mediaPlayer.start();

                            Pair p = buildResponse(true, null, false);
                            callback.callback(p.first);
                        }
                    })
            ,

            new WVJBHandlerContainer<>()
                    .setHandlerName("phoneCall")
                    .addPermissions(permission.CALL_PHONE)
                    //SHOW the phone call dialog
                    .setWVJBHandler(new MyWVJBHandler() {
                        @Override
                        public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                            Timber.d("phoneCall: %s", data.toString());
                            try {
                                String mobileNo = data.getString("mobileNo");

                                Intent phoneCallIntent = new Intent(
                                        Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", mobileNo)));
                                activity.startActivity(phoneCallIntent);
                            } catch (Exception e) {
                                e.printStackTrace();

                                callback.callback("{\"status\": \"fail\"}");
                            }
                        }
                    })
            ,


            new WVJBHandlerContainer<>()
                    .setHandlerName("takePhoto")
                    .addPermissions(permission.CAMERA)
                    .setWVJBHandler(new MyWVJBHandler() {
                        @Override
                        public void request(final JSONObject data, final WVJBWebView.WVJBResponseCallback callback) {
                            Timber.d("takePhoto: %s", data);

                            ((BaseWebViewFragment) fragmentView).checkAndRequestPermission(45, new String[]{permission.CAMERA}, new Action03<Integer, String[], int[]>() {
                                @Override
                                public void call(Integer requestCode, String[] permissions, int[] grantResults) {

                                    if (TNGPermissionMgr.isAllGranted(grantResults)) {
                                        try {
                                            boolean openCamera = data.getBoolean("openCamera");

                                            int chopType = 0;
                                            if (data.has("chopType")) {
                                                chopType = data.getInt("chopType");
                                            }

                                            if (openCamera) {
                                                handleTakePhoto(data, callback, false, chopType);
                                            } else {
                                                handleSelectFromAlbum(data, callback, false, chopType);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else if (TNGPermissionMgr.isPermissionDeniedPermanently(activity, permissions)) {
                                        JSONObject jsonObject = (JSONObject) buildResponse(false, "E0002", false).first;
                                        callback.callback(jsonObject.toString());
                                    } else {
                                        JSONObject jsonObject = (JSONObject) buildResponse(false, "E0002", false).first;
                                        callback.callback(jsonObject.toString());
                                    }

                                }
                            });

                        }
                    })
            ,




    };

    private static boolean isWithinDir(File baseDir, File target) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

}
