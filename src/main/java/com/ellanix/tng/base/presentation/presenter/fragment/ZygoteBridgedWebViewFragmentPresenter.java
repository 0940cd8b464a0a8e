/*
 * Exposes native device features to a web page through named JavaScript bridge handlers, and
 * pushes native events back into that page. registerAllHandler registers every handler: some
 * directly through registerHandlerForWebView, others from the wvjbHandlerContainers array through
 * registerContainer, and the debug-only ones last when the build config reports debug. Many
 * handlers answer through the bridge callback with JSON from buildResponse, which holds a status
 * of success or fail, an errorCode and an optional data object. Flows that need an activity result
 * register an ActivityResultListener on the fragment before starting the activity with a fixed
 * request code. Fields such as pendingUri, the OTP text and length, the brightness override,
 * currentUrl and fingerPrintHelper carry state from a request to its later result. Calls into the
 * page made before the web view is ready are queued in pendingActions and run in order by
 * onWebViewReady.
 */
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
import com.elvavo.utils.ElvavoFileUtil;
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
import android.Manifest;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.util.Base64;
import android.view.WindowManager;
import com.data.ellanix.tng.consumer.cache.HybridCache;
import com.data.ellanix.tng.consumer.cache.PermanentStorage;
import com.data.ellanix.tng.consumer.executor.JobExecutorFactory;
import com.data.ellanix.tng.consumer.executor.MainThreadScheduler;
import com.data.ellanix.tng.consumer.listener.PrintAPIResultGenericListener;
import com.data.ellanix.tng.consumer.model.BitmapWrapperImpl;
import com.data.ellanix.tng.consumer.model.SMSObj;
import com.data.ellanix.tng.consumer.model.db.query.ContentResolverQueryable;
import com.data.ellanix.tng.consumer.net.MyNDK;
import com.data.ellanix.tng.consumer.source.TNGConsumerFactory;
import com.data.ellanix.tng.consumer.source.TNGSettingFactory;
import com.data.ellanix.tng.consumer.util.AndroidMediaStoreUtils;
import com.data.ellanix.tng.consumer.util.CheckRoot;
import com.data.ellanix.tng.consumer.util.RefSingleton;
import com.data.ellanix.tng.consumer.util.TNGVersionMgr;
import com.data.ellanix.tng.consumer.util.permission.PermissionResultListener;
import com.domain.sinodynamic.tng.consumer.constants.TNGPrepackageInfo;
import com.domain.sinodynamic.tng.consumer.exception.NoSuchKeyException;
import com.domain.sinodynamic.tng.consumer.interactor.DefaultSubscriber;
import com.domain.sinodynamic.tng.consumer.interactor.DownloadFileUseCase;
import com.domain.sinodynamic.tng.consumer.interactor.GenCRC32;
import com.domain.sinodynamic.tng.consumer.interactor.GetVersion;
import com.domain.sinodynamic.tng.consumer.interactor.InjectableAPIUseCase;
import com.domain.sinodynamic.tng.consumer.interactor.ReadUTF8FileUseCase;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.BitmapToFilePath;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.HandleJSCallAPIRequest;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.HandleJSCallCleanCache;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.HandleJSCallCleanUserCache;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.HandleJSCallDownloadAndUnzip;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.HandleJSCallEncrypt;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.HandleJSCallGetCache;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.HandleJSCallSaveCache;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.InsertBitmapToMediaStore;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.QueryToJSONObject;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.UriToBase64;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.UriToBitmapWrapper;
import com.domain.sinodynamic.tng.consumer.interactor.rerevamp.GetCertInfoFlow;
import com.domain.sinodynamic.tng.consumer.interactor.rerevamp.HandleMenuControlDependencies;
import com.domain.sinodynamic.tng.consumer.interactor.rerevamp.SplashFlow;
import com.domain.sinodynamic.tng.consumer.interfacee.Restartable;
import com.domain.sinodynamic.tng.consumer.interfacee.VersionMgr;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.IBaseNotificationPayload;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.NotificationPayloadStore;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.NotificationPayloadTag;
import com.domain.sinodynamic.tng.consumer.model.SystemVersionResponseRetry;
import com.domain.sinodynamic.tng.consumer.model.db.query.BaseProjection;
import com.domain.sinodynamic.tng.consumer.model.db.query.QueryArgs;
import com.domain.sinodynamic.tng.consumer.model.db.query.StringProjection;
import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.domain.sinodynamic.tng.consumer.model.im.IMTextMessage;
import com.domain.sinodynamic.tng.consumer.model.im.chatroom.IMChatRoom;
import com.domain.sinodynamic.tng.consumer.model.im.chatroom.IMSingleUserChatRoomParticipant;
import com.domain.sinodynamic.tng.consumer.model.im.event.CallEvent;
import com.domain.sinodynamic.tng.consumer.model.rerevamp.menu.control.MenuControlHelper;
import com.domain.sinodynamic.tng.consumer.other.AppBuildConfig;
import com.domain.sinodynamic.tng.consumer.subscriber.APIGenericSubscriber;
import com.domain.sinodynamic.tng.consumer.uicontrol.UIConfig;
import com.domain.sinodynamic.tng.consumer.util.DateUtils;
import com.domain.sinodynamic.tng.consumer.util.GsonUtil;
import com.domain.sinodynamic.tng.consumer.util.MessageDigest;
import com.domain.sinodynamic.tng.consumer.util.generic.ObjKeys;
import com.dradatro.libpciframework.PCIBitmapUtils;
import com.ellanix.tng.base.events.DownloadComplete;
import com.ellanix.tng.base.m800.MessengerManager;
import com.ellanix.tng.base.m800.rpc.InAppNotificationPayloadImpl;
import com.ellanix.tng.base.m800.rpc.RPCMetaImpl;
import com.ellanix.tng.base.m800.rpc.RPCServants;
import com.ellanix.tng.base.model.web.im.IMFragmentArgument;
import com.ellanix.tng.base.navigation.ConciseNavigator;
import com.ellanix.tng.base.navigation.NavigationCommands;
import com.ellanix.tng.base.navigation.NavigationControl;
import com.ellanix.tng.base.view.UncommittedUriHolder;
import com.ellanix.tng.base.view.activity.BaseActivity;
import com.ellanix.tng.base.view.bridge.Answerable;
import com.ellanix.tng.base.view.bridge.BridgeAnswer;
import com.ellanix.tng.base.view.bridge.BridgeRequest;
import com.ellanix.tng.base.view.fragment.BaseFragment;
import com.ellanix.tng.base.view.fragment.ZygoteBridgedWebViewFragment;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.PublicKey;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import rx.Subscriber;
import rx.schedulers.Schedulers;

// Presenter that wires web view bridge handlers (contacts, camera, OCR, OTP reading,
// audio recording, navigation and phone calls) to native code.
public class ZygoteBridgedWebViewFragmentPresenter<T extends ErrorCodeHandler, B extends BaseWebViewFragment, K extends WVJBBrowserView> extends BaseWebViewFragmentPresenter<T, B, K> {

    /**
     * Written by setParamsForOnResume and read inside the action that onBeingTop passes to
     * callJSActionSafely. When that action is queued until the web view is ready, the value sent
     * is the one held when the action finally runs, not the one held when onBeingTop was called.
     */
    private String paramsForOnResume;
    /**
     * MediaStore image URI made by handleTakePhoto right before the camera starts. The camera
     * result listener and the crop step read this field when the result arrives, so only the URI
     * of the most recent capture is held at any time.
     */
    private Uri pendingUri;

    private String otpPrefix;
    /**
     * Non-greedy capture of the text between an underscore and the first '@' after it. For
     * "pay_ABC@host" group 1 is "ABC". For "_x@y_z@" the first match stops at the first '@' and
     * gives "x". A string without both markers in that order gives no match.
     */
    private static final Pattern bracketedTokenPattern = Pattern.compile("_(.*?)@");
    /**
     * Number of characters taken as the OTP after currentMessage. startOtpListening stores the
     * page's length and resetOtpListening sets 0. The SMS listener returns early for any value of
     * 0 or below, so 0 also serves as the not-listening state.
     */
    private int otpLength;
    private static final String BRIDGE_REQUEST_CODE_SCAN_RESULT_KEY = "BRIDGE_REQUEST_CODE_SCAN_RESULT";
    /**
     * Receiver registered on the activity while OTP listening is on. It is null whenever listening
     * is off, and stopOtpListening uses that null to skip unregistering. startOtpListening always
     * replaces it with a new instance.
     */
    private SmsReceiver smsReceiver;
    /**
     * Created from the push_sound raw resource on the first playNotificationSound request and then
     * kept, so later requests reuse the same player instead of creating one per sound.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Window brightness saved by the screenBrightness handler before it forces full brightness,
     * and written back on restore. The starting -1f equals
     * WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, the value at which the window follows
     * the system brightness.
     */
    private float lastPosition = -1f;
    /**
     * Repository shared by many handlers here for native language strings, file deletion,
     * certificate reads, version data and the use cases they build. It is generated once per
     * presenter in NORMAL mode, while some handlers generate a fresh repository per call instead.
     */
    private BaseRepo baseRepo = BaseRepoFactory.getFactory().generate(BaseRepoFactory.AppRepoMode.NORMAL);
    /**
     * FIFO of page calls made before the web view was ready. callJSActionSafely and
     * callOnPushReceivedSafely append to it only when isWebViewReady is false, and onWebViewReady
     * empties it, so queued actions run in the order they were requested.
     */
    private LinkedList<Action00> pendingActions = new LinkedList<>();
    private ServantManager servantManager = ServantManager.getManager();
    /**
     * Starts out pointed at the user audio directory. startAudioRecord later moves it to a
     * subfolder that must resolve inside that same directory. Field initializers run after the
     * superclass constructor, so permanentStorage is already available when this line executes.
     */
    private AudioRecordHelper audioRecordHelper = new AudioRecordHelper(permanentStorage.getUsrAudioDir());

    /**
     * True from a maximum-brightness request until the matching restore request. The
     * screenBrightness handler reads it to choose between saving lastPosition and writing it back,
     * and clears it after writing back.
     */
    private boolean brightnessOverridden;
    /**
     * Menu key of the navigation request being handled. navigate and navigateToScannerView set it
     * before calling openFragment, which copies it into the new fragment's arguments as
     * KEY_CUSTOM_MENU_KEY and then sets it back to null.
     */
    private String currentUrl;

    /**
     * Set from FingerPrintHelper.getInstance by the fingerprint handlers when they run on API 23
     * and above. It stays null until one of them has run, which stopValidateTouchID checks before
     * cancelling anything.
     */
    private FingerPrintHelper fingerPrintHelper;
    /**
     * Extra put on the contact insert and edit intents, asking the contacts editor to finish after
     * a save so that control and the result come back to this fragment.
     */
    private static final String FINISH_ACTIVITY_ON_SAVE_KEY = "finishActivityOnSaveCompleted";

    /**
     * Set to true by the first APIRequest and never reset in this class. callOnNetworkChange
     * starts the cert info flow only when this is true, so reconnecting before the page has made
     * any API request fetches nothing.
     */
    private boolean apiRequested = false;

    /**
     * Handlers registered in array order by registerContainerHandlers. Each container holds a
     * bridge name, its handler and the permissions added with addPermissions. The anonymous
     * handlers capture this presenter, so they read fields such as fragmentView, baseRepo and
     * audioRecordHelper at the moment the page calls them.
     */
    private WVJBHandlerContainer[] wvjbHandlerContainers = new WVJBHandlerContainer[]{

            new WVJBHandlerContainer<>()
                    .setWVJBHandler(new MyWVJBHandler() {
                        @Override
                        public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                            Timber.d("testPermissionGet");

                            // Answers success with no data object and no errorCode. The JSONObject
                            // itself is passed to the callback rather than its string form, as
                            // several other handlers here also do.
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

                            // The location update requested just before is not awaited. This reads
                            // whatever fix the fragment already stored, which can predate the
                            // request or be absent on the first call.
                            Location lastLocation = ((BaseWebViewFragment) fragmentView).getLastLocation();
                            Timber.d("TNGPermissionMgr.isAllPermissionGranted(baseFragment.activity(), new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}) lastLocation: %s", lastLocation);

                            // A stored fix is sent as data.lat and data.lng through
                            // buildLocationJson. Without one the page gets a bare fail with no
                            // errorCode.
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
                            // type, msg and language are all read with getString. A request
                            // missing any of them goes to the catch below and answers fail before
                            // any listener is registered or any activity is started.
                            try {
                                String type = data.getString("type");
                                String msg = data.getString("msg");
                                String language = data.getString("language");
                                // Each label for the capture screen is looked up in the native
                                // language JSON under the language code the page sent, so the
                                // screen follows the page's language rather than the device's.
                                String doc_capture = baseRepo.getLanguageFromNativeJson(language, "doc_capture");
                                String doc_cancel = baseRepo.getLanguageFromNativeJson(language, "doc_cancel");
                                String doc_drop = baseRepo.getLanguageFromNativeJson(language, "doc_drop");
                                String doc_confirm = baseRepo.getLanguageFromNativeJson(language, "doc_confirm");
                                // makeIntentToPciFramework receives the labels in the order
                                // capture, cancel, confirm, drop, which is not the order they were
                                // looked up above. The listener is registered on the fragment
                                // next, before startActivityForResult with request code 9, so the
                                // result always finds a listener.
                                Intent intent = PCIFramework.getInstance().makeIntentToPciFramework(activity, type, msg, language, doc_capture, doc_cancel, doc_confirm, doc_drop);

                                ((BaseWebViewFragment) fragmentView).registerActivityResultListener(new ActivityResultListener() {
                                    @Override
                                    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
                                        Timber.d("takeDocPhoto onActivityResult requestCode: %s resultCode: %s intent: %s", requestCode, resultCode, intent);

                                        boolean handled = false;

                                        // Request code 9 is this flow's own result. Any other code
                                        // leaves handled false, so the fragment can offer it to
                                        // other listeners.
                                        if (9 == requestCode) {
                                            if (resultCode == Activity.RESULT_OK) {
                                                Timber.d("RESULT_OK of TakeDocPhoto: intent: %s", intent);
                                                if (intent != null) {
                                                    Tools.logBundle(intent.getExtras());
                                                }
                                            }

                                            // The outcome goes to the presenter of the fragment
                                            // now on top of the main container, through its page's
                                            // takeDocPhotoCallback handler. RESULT_OK maps to
                                            // success, RESULT_CANCELED to cancel and any other
                                            // code to fail. The bridge callback of this request is
                                            // answered only on the JSON error path.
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

                                // Reached when a required field is missing. Nothing has been
                                // registered or started yet, so answering fail is all that is left
                                // to do.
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

                            // READ_CONTACTS is checked before anything opens. Without it the page
                            // gets fail with E0002 and no listener is registered.
                            if (TNGPermissionMgr.isPermissionGranted(permission.READ_CONTACTS)) {
                                // ACTION_INSERT with the raw-contact type opens the system
                                // new-contact screen, pre-filled with an empty phone number of
                                // type main for the user to complete.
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

                                        // Request code 8 marks the insert-contact result; other
                                        // codes are left unhandled for other listeners.
                                        if (8 == requestCode) {

                                            if (resultCode == Activity.RESULT_OK) {
                                                Timber.d("RequestIds.INSERT_CONTACT == requestCode intent: %s uri: %s", intent, intent != null ? intent.getData() : null);

                                                if (intent != null) {
                                                    Tools.logBundle(intent.getExtras());

                                                    // After a save the whole local contact list is
                                                    // reloaded and returned, not only the new contact,
                                                    // so the page gets the same shape as from
                                                    // getContactList.
                                                    FriendServant friendServant = ServantManager.getManager().getServant(Servants.FRIEND_MANAGER);
                                                    if (friendServant.checkHasAllPermission()) {

                                                        friendServant.requestFriendListFromLocal(new ResultListener2<List<AndroidContact>, Throwable>() {
                                                            @Override
                                                            public void onResult(boolean success, List<AndroidContact> androidContacts, Throwable throwable) {

                                                                Timber.d("onResult List<AndroidContact>: %s", androidContacts);

                                                                // A successful load builds data.contactList with one
                                                                // object per contact, holding contactName, mobileNo,
                                                                // contactId and lookupKey. A failed load or a null
                                                                // list answers fail.
                                                                if (success && androidContacts != null) {
                                                                    Pair p = buildResponse(true, null, true);

                                                                    // p.second is the data object that buildResponse
                                                                    // already placed under "data" in p.first, so entries
                                                                    // put here appear in the string sent below.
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
                                                    // RESULT_OK without a result Intent is answered as
                                                    // fail, since there is no data to work from.
                                                    callback.callback("{\"status\": \"fail\"}");
                                                }

                                            } else {
                                                // Any result other than RESULT_OK, such as the user
                                                // backing out of the editor, answers cancel.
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
                                // Only the top-level object is needed because no data object was
                                // requested. E0002 tells the page that READ_CONTACTS is not
                                // granted.
                                JSONObject jsonObject = buildResponse(false, "E0002", false).first;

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

                            // Unlike addContact, a missing READ_CONTACTS here answers a bare fail
                            // without an errorCode.
                            if (!TNGPermissionMgr.isPermissionGranted(permission.READ_CONTACTS)) {
                                callback.callback("{\"status\": \"fail\"}");
                                return;
                            }

                            try {
                                // contactId and lookupKey identify the contact to edit. A missing
                                // one goes to the catch and answers fail before any activity
                                // starts.
                                String contactId = data.getString("contactId");
                                String lookupKey = data.getString("lookupKey");

                                Intent intent = new Intent(Intent.ACTION_EDIT);

                                // getLookupUri joins the numeric id and the lookup key into one
                                // contact URI. The system uses the lookup key to find the contact
                                // even if its id has changed since.
                                Uri lookupUri = ContactsContract.Contacts.getLookupUri(Long.valueOf(contactId), lookupKey);
                                intent.setDataAndType(lookupUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                                intent.putExtra(FINISH_ACTIVITY_ON_SAVE_KEY, true);

                                ((BaseWebViewFragment) fragmentView).registerActivityResultListener(new ActivityResultListener() {
                                    @Override
                                    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
                                        boolean handled = false;

                                        // Request code 7 is the edit result. Every outcome sets
                                        // handled, and the page gets one answer: either from the
                                        // async query or from the fail below.
                                        if (7 == requestCode) {

                                            Timber.d("RequestIds.EDIT_CONTACT == requestCode intent: %s uri: %s", intent, intent != null ? intent.getData() : null);

                                            if (intent != null) {
                                                Tools.logBundle(intent.getExtras());
                                            }

                                            boolean done = false;
                                            if (resultCode == Activity.RESULT_OK && intent != null) {
                                                Timber.d("resultCode == Activity.RESULT_OK");
                                                Uri uri = intent.getData();

                                                // The lookup key is read back from the URI the
                                                // editor returned, and the contact's phone rows are
                                                // queried by that key to build the reply.
                                                String lookupKey = Tools.getLookupKeyFromUri(uri);
                                                queryContactByLookupKey(lookupKey, new ResultListener<JSONObject>() {
                                                    @Override
                                                    public void onResult(boolean success, JSONObject reply) {
                                                        // queryContactByLookupKey passes null on failure or
                                                        // for a null key, which becomes a bare fail. On
                                                        // success the complete response object is sent.
                                                        callback.callback(reply == null ? "{\"status\": \"fail\"}" : reply);
                                                    }
                                                });

                                                // done marks that the async query now owns the
                                                // answer, so the fail below is skipped on this path.
                                                done = true;
                                            }

                                            // Reached for a non-OK result or a missing Intent, and
                                            // both answer fail. addContact, by contrast, answers
                                            // cancel for a non-OK result.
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
                                callback.callback("{\"status\": \"fail\"}");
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

                            // The friend servant reads the device contacts, and its own permission
                            // check decides whether the list is read at all.
                            FriendServant friendServant = ServantManager.getManager().getServant(Servants.FRIEND_MANAGER);
                            if (friendServant.checkHasAllPermission()) {

                                friendServant.requestFriendListFromLocal(new ResultListener2<List<AndroidContact>, Throwable>() {
                                    @Override
                                    public void onResult(boolean success, List<AndroidContact> androidContacts, Throwable throwable) {

                                        Timber.d("onResult List<AndroidContact>: %s", androidContacts);

                                        // The reply has the same data.contactList shape as
                                        // addContact's, built from the same four contact fields.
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
                                // Without the servant's permissions the page gets a bare fail and
                                // no read is attempted.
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


                            // Builds the login flow on its own freshly generated repository. The
                            // bridge callback is wrapped in CallbackWrapperInMainThreadImpl and
                            // handed to the flow, so the page's answer comes from
                            // executeWithAutoJSBridgeCallback. The listener below only adds the
                            // messenger steps after the login.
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

                                                // Finds the first entry in the response's media
                                                // array whose card type id is 1 and returns its
                                                // mediaCode. For media [{type 2}, {type 1, mediaCode
                                                // "X"}] the loop stops at index 1 and returns "X". A
                                                // missing array, a parse error or no matching entry
                                                // all return null.
                                                private String extractMediaCode(String data) {
                                                    String ret = null;
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(data);

                                                        JSONArray mediaArray = jsonObject.getJSONArray("media");

                                                        Timber.d("mediaArray: %s", (mediaArray));
                                                        JSONObject mediaItem = null;

                                                        // Entries are checked in array order, so when
                                                        // several have card type id 1 the first one wins.
                                                        for (int i = 0; i < mediaArray.length(); i++) {
                                                            mediaItem = mediaArray.getJSONObject(i);

                                                            if (mediaItem.getInt("tngCardTypeId") == 1) {
                                                                // found the target.
                                                                break;
                                                            }

                                                            // Cleared after each non-matching entry, so a loop
                                                            // that finishes without a match leaves null instead
                                                            // of the last entry checked.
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

                                                    // Every unit of the login session must have
                                                    // succeeded before anything else runs. The raw
                                                    // response of the COMMON_JS_LOGIN item is the input
                                                    // to the messenger steps.
                                                    boolean allSuccess = getSession().isAllItemUnitSuccess();
                                                    String taskKey = "COMMON_JS_LOGIN";
                                                    APIResultEntity entity = getSession().getItemByTaskKey(taskKey).getItem();
                                                    VerySimpleMessenger verySimpleMessenger = ServantManager.getManager().getServant(MsgServants.VERY_SIMPLE_MESSENGER);

                                                    Timber.d("Login all Success: %s", allSuccess);
                                                    if (allSuccess) {
                                                        // The chain runs on the job executor in this order:
                                                        // extract the media code, save it to the web cache,
                                                        // sign the messenger up (deactivating one signed up
                                                        // with another code first), connect, then refresh
                                                        // the push service. A false from sign-up or connect
                                                        // throws, which ends the chain in onError, where it
                                                        // is only logged.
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
                                                                        // A null code stops the chain here, before anything
                                                                        // is saved or any messenger call is made.
                                                                        if (tngNumberInResp == null) {
                                                                            throw new CriticalResIsNullException("TNG number cannot be extracted", null);
                                                                        }

                                                                        // Saved through the same save-cache use case as the
                                                                        // page's setCache handler, wrapped by saveWebCache
                                                                        // into the request shape that handler takes.
                                                                        saveWebCache("OOOOPPPPPIIIITNG_NUMBER", tngNumberInResp);
                                                                    }
                                                                })
                                                                .flatMap(new Func1<String, Observable<Boolean>>() {
                                                                    @Override
                                                                    public Observable<Boolean> call(final String tngNumberFromResp) {

                                                                        // Starts from a true value so the deactivate and
                                                                        // sign-up steps can be chained with flatMap whether
                                                                        // or not deactivation is needed.
                                                                        Observable o = Observable.just(true);

                                                                        // a messenger signed up with another TNG number is deactivated before signing up again
                                                                        if (VerySimpleMessenger.MessengerStatus.SIGNED_UP.equals(verySimpleMessenger.getStatus()) ||
                                                                                VerySimpleMessenger.MessengerStatus.CONNECTED.equals(verySimpleMessenger.getStatus())) {
                                                                            // The messenger is already signed up or connected
                                                                            // with this same code, so true is returned at once
                                                                            // and neither deactivation nor a new sign-up
                                                                            // happens.
                                                                            if (tngNumberFromResp.equals(verySimpleMessenger.getTngIDSignedUp())) {
                                                                                // already signed up with this number
                                                                                return o;
                                                                            } else {
                                                                                // A messenger tied to a different code is
                                                                                // deactivated first, and the sign-up below runs only
                                                                                // after this step emits.
                                                                                o = o.flatMap(new Func1<Boolean, Observable<Boolean>>() {
                                                                                    @Override
                                                                                    public Observable<Boolean> call(Boolean aBoolean) {
                                                                                        return verySimpleMessenger.deactivateACSimply();
                                                                                    }
                                                                                });
                                                                            }
                                                                        }


                                                                        // Reached when the messenger was neither signed up
                                                                        // nor connected, or after the deactivation above.
                                                                        // Sign-up passes the code from the response, with
                                                                        // null and false for the other arguments.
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

                                                                        // The fragment is notified between a successful
                                                                        // sign-up and the connect step, so its hook runs
                                                                        // only when sign-up returned true.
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

                                                                        // Connect must return true before the push refresh
                                                                        // runs. The fragment is notified in between, after
                                                                        // connecting.
                                                                        if (!aBoolean) {
                                                                            throw new BaseDomainRuntimeException("Oh no cannot connect to M800 due to unknown reason");
                                                                        } else {
                                                                            ((BaseWebViewFragment) fragmentView).afterM800Connect();
                                                                            return verySimpleMessenger.refreshPushService();
                                                                        }
                                                                    }
                                                                })
                                                                .subscribe(new StubSubscriber<Boolean>() {
                                                                    // Errors from any step, including the exceptions
                                                                    // thrown above, end here and are only logged.
                                                                    // Nothing is sent to the page from this chain.
                                                                    @Override
                                                                    public void onError(Throwable e) {
                                                                        e.printStackTrace();
                                                                    }

                                                                    @Override
                                                                    public void onNext(Boolean aBoolean) {
                                                                        // Only a true from refreshPushService stores the
                                                                        // consumer's name as the messenger username. A false
                                                                        // or an error leaves the name unchanged.
                                                                        if (aBoolean) {
                                                                            Timber.d("Connect to M800 in Login request");

                                                                            String taskKey = "COMMON_JS_LOGIN";
                                                                            APIResultEntity entity = getSession().getItemByTaskKey(taskKey).getItem();

                                                                            try {
                                                                                // The login response is parsed again from the
                                                                                // session rather than reused. A missing
                                                                                // consumer.name only logs.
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

                            // type selects which captured document file to remove. A missing type
                            // only logs. This handler never calls back, whether or not a file was
                            // deleted.
                            try {
                                String type = data.getString("type");
                                // The file location for this type comes from the capture
                                // framework's own type-to-file mapping.
                                File photo = PCIFramework.getInstance().getFileAccordingToType(type);

                                Timber.d("file to be deleted : %s exists: %s", photo, photo.exists());
                                // Deleting only when the file exists makes a repeated clear for
                                // the same type do nothing.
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

                            // Starts as null so that a missing type still reaches
                            // openBiometricSettings, which then opens this app's details page.
                            String type = null;
                            try {
                                type = data.getString("type");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The settings screen opens without any answer to the page.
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

                            // language falls back to "en" only when it cannot be read. If type is
                            // missing, reading stops at the first getString, type stays null and
                            // the check below throws. If type is present but language is missing,
                            // type is kept and language stays "en".
                            String type = null, language = "en";

                            try {
                                type = data.getString("type");
                                language = data.getString("language");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // A null type throws CriticalResIsNullException out of the handler, so
                            // no listener is registered and the scanner does not open.
                            if (type == null) {
                                throw new CriticalResIsNullException("Type should not be null", null);
                            }

                            // A final copy is needed because the result listener below is an
                            // anonymous class that captures it.
                            final String ocrType = type;

                            ((BaseWebViewFragment) fragmentView).registerActivityResultListener(new ActivityResultListener() {
                                @Override
                                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                                    Timber.d("onActivityResult requestCode: %s resultCode: %s data: %s", requestCode, resultCode, data);

                                    boolean handled = false;

                                    // Request code 10 is the one openCardIoScanner starts the
                                    // scanner with; other codes fall through unhandled.
                                    if (requestCode == 10) {
                                        if (resultCode == CardIOActivity.RESULT_ENTRY_CANCELED || resultCode == Activity.RESULT_CANCELED) {
                                            callWebViewOpenOCRCallback(null, false, true); // scan cancelled by the user
                                        } else {

                                            // Stays null when the result Intent is null or carries
                                            // no scan result. The later callbacks then report
                                            // fail.
                                            CreditCard detectedCard = null;
                                            boolean del = false;
                                            if (data != null) {
                                                // The scan result and the captured card image are
                                                // separate extras, and either may be absent.
                                                detectedCard = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

                                                // The image bytes are optional. Without them nothing
                                                // is written, and the card is reported immediately
                                                // below.
                                                byte[] bitmapByteArray = data.getByteArrayExtra(CardIOActivity.EXTRA_CAPTURED_CARD_IMAGE);
                                                Timber.d("detectedCard: %s bitmapByteArray Size: %s", detectedCard, bitmapByteArray == null ? null : bitmapByteArray.length);

                                                if (bitmapByteArray != null) {
                                                    // The file name is the MD5 hex of the OCR type, so
                                                    // each type keeps a single image file that every new
                                                    // scan of that type overwrites.
                                                    final File imageFile = new File(PCIFramework.getInstance().getSaveFolder(), Md5Util.md5Hex(ocrType));



                                                    final String imagePath = imageFile.getAbsolutePath();

                                                    final CreditCard finalDetectedCard = detectedCard;
                                                    // Encryption and the file write run on the
                                                    // background scheduler, and the page is called back
                                                    // on the main scheduler, so the UI thread does not
                                                    // wait for disk or crypto work.
                                                    Observable.fromCallable(new Callable<String>() {
                                                        @Override
                                                        public String call() throws Exception {
                                                            byte[] base64EncryptKey = new byte[24]; // placeholder key

                                                            String encryptdata = new AES(baseRepo).encode(base64EncryptKey, bitmapByteArray);

                                                            //write encryptdata to file
                                                            new FileManager().writeToFile(imageFile, encryptdata);

                                                            // The path only completes the observable. The page
                                                            // receives card fields, not this path.
                                                            return imagePath;
                                                        }
                                                    })
                                                            .subscribeOn(backgroundThreadScheduler.getScheduler())
                                                            .observeOn(mainThreadScheduler.getScheduler())
                                                            .subscribe(new PrintSubscriber<String>() {
                                                                @Override
                                                                public void onCompleted() {
                                                                    super.onCompleted();

                                                                    // onCompleted reports success with the card found in
                                                                    // the Intent. If no card was found,
                                                                    // callWebViewOpenOCRCallback still reports fail,
                                                                    // because a null card forces finished to false.
                                                                    callWebViewOpenOCRCallback(finalDetectedCard, true, false);
                                                                }

                                                                @Override
                                                                public void onError(Throwable e) {
                                                                    super.onError(e);

                                                                    // A failed encryption or write reports fail, not
                                                                    // cancel, even when a card was detected.
                                                                    callWebViewOpenOCRCallback(finalDetectedCard, false, false);
                                                                }
                                                            })

                                                    ;

                                                    // del marks that the async write now owns the
                                                    // callback, so the immediate report below is
                                                    // skipped.
                                                    del = true;


                                                }


                                            }

                                            // Without image bytes the card, possibly null, is
                                            // reported at once with finished and canceled both
                                            // false, so the status sent is fail.
                                            if (!del) {
                                                callWebViewOpenOCRCallback(detectedCard, false, false);
                                            }
                                        }

                                        // Set for every code-10 result whichever branch ran, so no
                                        // other listener receives it.
                                        handled = true;

                                    }

                                    return handled;
                                }

                                @Override
                                public boolean removeOnDoneSomething() {
                                    return true;
                                }
                            });

                            // The scanner starts only after the listener above is registered. The
                            // language string serves as the module key for the screen texts.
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
                                // prefix is the text expected right before the code in the SMS,
                                // and length is how many characters follow it. A missing or
                                // non-integer field answers fail, and listening does not start.
                                String prefix = data.getString("prefix");
                                int length = data.getInt("length");

                                Timber.d("startReadingOTP prefix: %s length: %s", prefix, length);

                                // No success answer is sent here. When a matching SMS arrives, the
                                // code reaches the page through the separate onOTPReceived
                                // handler.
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
                            // Uses the plain WVJBHandler, so data arrives unparsed and
                            // registerContainer does not give it the permission holder. No answer
                            // is sent.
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
                                // Only type is read with getString, so a missing type is the only
                                // field here that throws; the catch below answers it with E0002.
                                String menuKey = data.optString("menuKey");
                                String path = data.optString("path");
                                String params = data.optString("params");
                                String type = data.getString("type");
                                Integer transition = data.optInt("transition");
                                // A null transitionBack becomes -1, which the next check replaces
                                // with the mapped forward transition. For transition 2,
                                // mapTransitionFlag gives 1.
                                Integer transitionBack = data.isNull("transitionBack") ? -1 : data.optInt("transitionBack");

                                if (transitionBack == -1) {
                                    transitionBack = mapTransitionFlag(transition);
                                }
                                // Set before the lookup so openFragment can hand this menu key to
                                // the new fragment; openFragment clears it again.
                                currentUrl = menuKey;
                                MenuControl menuControl = getMenuControl(menuKey);

                                Timber.d("navigate menuKey: %s path: %s params: %s type: %s transition: %s menuControl: %s", menuKey, path, params, type, transition, menuControl);

                                // Here a known menu control wins over path, the reverse of the
                                // navigate handler. Both branches pass false as the last flag, so
                                // the target opens through toScanThingsFragment rather than
                                // toVersatile.
                                if (menuControl != null) {
                                    Timber.d("menuControl != null");
                                    navigateToMenuControl(menuControl, params, type, transition, transitionBack, callback, false);
                                } else if (!TextUtils.isEmpty(path)) {
                                    Timber.d("! TextUtils.isEmpty(path)");
                                    openFragment(path, params, type, transition, transitionBack, false, false);
                                } else {
                                    // Neither a known menu key nor a non-empty path answers E0002.
                                    Pair p = buildResponse(false, "E0002", false);
                                    callback.callback(p.first.toString());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();

                                // Any exception, including openFragment rejecting a path outside
                                // the cache root, answers E0002.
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
                                // tempFolderPath is resolved under the user audio directory and
                                // checked before use. "../x" canonicalises to a sibling of that
                                // directory and is answered with fail.
                                String tempFolderPath = data.getString("tempFolderPath");

                                File saveDir = new File(permanentStorage.getUsrAudioDir(), tempFolderPath);
                                // The base is given as "<dir>/.", and isWithinDir canonicalises
                                // both sides, so the dot drops out and two plain absolute paths
                                // are compared.
                                if (!isWithinDir(new File(permanentStorage.getUsrAudioDir(), "."), saveDir)) {
                                    callback.callback("{\"status\": \"fail\"}");
                                    return;
                                }

                                // The helper is pointed at the new folder before setUpRecorder, so
                                // the recorder is configured with the folder the page asked for.
                                audioRecordHelper.setSaveDir(saveDir);

                                audioRecordHelper.setUpRecorder();

                                try {
                                    // Only a failure to start recording is answered as fail
                                    // without errorCode. A started recording answers success with
                                    // no data.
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
                                // Recording is stopped first and the output path read after.
                                // tempFilePath in the answer is whatever getOutputPath returns
                                // once stopped.
                                audioRecordHelper.stopRecording();

                                // buildData true attaches an empty data object under "data".
                                // p.second is that object, so the put below shows up in p.first.
                                Pair<JSONObject, JSONObject> p = buildResponse(true, null, true);

                                p.second.put("tempFilePath", audioRecordHelper.getOutputPath());

                                callback.callback(p.first);
                            } catch (Exception e) {
                                e.printStackTrace();

                                // Any exception while stopping or building the answer gives a bare
                                // fail.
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
                                // Recording is stopped before its file is deleted. Any failure
                                // only logs, and the page still gets success below.
                                audioRecordHelper.stopRecording();

                                // delete file
                                File file = new File(audioRecordHelper.getOutputPath());
                                if (file.exists()) {
                                    file.delete();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Success is sent unconditionally, whether or not a recording was
                            // running or a file was found.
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

                            // The first request creates the player from the push_sound resource,
                            // with the fragment's activity as context. Later requests reuse it.
                            if (mediaPlayer == null) {
                                mediaPlayer = MediaPlayer.create(((BaseWebViewFragment) fragmentView).getActivity(), R.raw.push_sound);
                            }

                            // Each request starts the same player. Once a playback has completed,
                            // start plays the sound again from the beginning.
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
                                // A missing mobileNo throws into the catch and answers fail before
                                // any dialer opens.
                                String mobileNo = data.getString("mobileNo");

                                // ACTION_DIAL only opens the dialer with the number filled in. The
                                // user still places the call, and no success answer is sent.
                                Intent phoneCallIntent = new Intent(
                                        Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", mobileNo)));
                                // Started on the activity, not for a result, so nothing comes back
                                // from the dialer.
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
                            // The CAMERA check uses permission request code 45, and its callback
                            // runs with the grant results. A granted request selects camera or
                            // album from openCamera.
                            Timber.d("takePhoto: %s", data);

                            ((BaseWebViewFragment) fragmentView).checkAndRequestPermission(45, new String[]{permission.CAMERA}, new Action03<Integer, String[], int[]>() {
                                @Override
                                public void call(Integer requestCode, String[] permissions, int[] grantResults) {

                                    // All requested permissions must be granted, so a partial
                                    // grant is treated like a denial below.
                                    if (TNGPermissionMgr.isAllGranted(grantResults)) {
                                        try {
                                            // A missing openCamera only logs in the catch below,
                                            // so the page gets no answer.
                                            boolean openCamera = data.getBoolean("openCamera");

                                            // chopType stays 0, meaning no crop, unless the
                                            // request provides it.
                                            int chopType = 0;
                                            if (data.has("chopType")) {
                                                chopType = data.getInt("chopType");
                                            }

                                            // Both calls pass false for encodeOrFilePath, so the
                                            // page gets a file path: request code 2 for the
                                            // camera, 4 for the album.
                                            if (openCamera) {
                                                handleTakePhoto(data, callback, false, chopType);
                                            } else {
                                                handleSelectFromAlbum(data, callback, false, chopType);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else if (TNGPermissionMgr.isPermissionDeniedPermanently(activity, permissions)) {
                                        // Both denial branches answer E0002, whether the denial is
                                        // permanent or not.
                                        JSONObject jsonObject = buildResponse(false, "E0002", false).first;
                                        callback.callback(jsonObject.toString());
                                    } else {
                                        JSONObject jsonObject = buildResponse(false, "E0002", false).first;
                                        callback.callback(jsonObject.toString());
                                    }

                                }
                            });

                        }
                    })
            ,




    };

    /**
     * Compares canonical paths, so ".", ".." and symbolic links are resolved first, and checks
     * prefixes with a separator appended. With base /a/audio, the paths /a/audio and /a/audio/x
     * pass, while /a/audio2 and /a/audio/../b fail. An IOException while resolving counts as
     * outside.
     */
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


    private Uri uri;

    /**
     * The handler array and the other field initializers run after this super call returns, so
     * they can read fields the superclass sets up.
     */
    public ZygoteBridgedWebViewFragmentPresenter(K browserView, B baseFragmentView, T errorCodeHandler) {
        super(browserView, baseFragmentView, errorCodeHandler);

    }

    /**
     * Held until the fragment comes back on top, then handed to the page once by onBeingTop.
     */
    public void setParamsForOnResume(String params) {
        paramsForOnResume = params;
    }

    /**
     * The resume event is sent through callJSActionSafely: it runs now when the web view is ready
     * and is queued in pendingActions otherwise.
     */
    public void onBeingTop() {
        Timber.d("onBeingTop");
        callJSActionSafely(new Action00() {
            @Override
            public void call() {
                // The cached params are passed once and then cleared, so a later return to the top
                // without new params resumes with null.
                callOnResume(paramsForOnResume);
                paramsForOnResume = null;
            }
        });
    }

    /**
     * Runs when the web view can take calls, draining whatever callJSActionSafely and
     * callOnPushReceivedSafely queued before that point.
     */
    public void onWebViewReady() {
        Timber.d("onWebViewReady");
        Action00 action;
        // Drains the queue with poll, so every action runs exactly once and actions queued while
        // draining are run in the same loop.
        while ((action = pendingActions.poll()) != null) {
            try {
                // Each action's exception is caught so one failing action does not stop the ones
                // queued behind it.
                action.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers the common hook, then the named handlers, then the container array, and the
     * debug-only handlers last when the build is debug.
     */
    public void registerAllHandler() {
        registerCommonHandler();
        createDownloadFlow();
        registerContainerHandlers();
        // Debug-only handlers are exposed to the page only in debug builds.
        if ((AppBuildConfig.getInstance()).isDEBUG()) {
            registerDebugHandlers();
        }
    }

    /**
     * setupHandlers does nothing in this class. An override in a subclass runs here, first in the
     * registration order.
     */
    public void registerCommonHandler() {

        setupHandlers();
    }

    /**
     * Each call below registers one named bridge handler on the browser view. The page can call a
     * name only after its registration here.
     */
    protected void createDownloadFlow() {

        registerSetCacheHandler();
        registerGetCacheHandler();

        registerEncodeHandler();
        registerCleanCacheHandler();

        registerApiRequestHandler();
        registerDownloadUnzipHandler();
        registerNavigateHandler();
        registerShowLandingPageHandler();

        registerAppVersionHandler();
        registerCleanUserCacheHandler();

        registerOpenBrowserHandler();
        registerDeviceInfoHandler();

        registerDoShare();

        registerNativeOnBack();
        registerGenCRC32Handler();

        registerGetMenuItemsHandler();

        registerGetPushNotificationHandler();
        registerDismissPushHandler();

        registerAppInitHandler();
        registerNeedUpdateHandler();
        registerVersionUpdateHandler();
        registerImageCacheHandler();

        registerExternalApiRequestHandler();
        registerExternalFileRequestHandler();
        registerAESEncodeHandler();
        registerRSAEncryptHandler();

        registerUrlSchemeHandler();
        registerScreenBrightnessHandler();
        registerCheckTouchIdHandler();
        registerSetTouchIdHandler();
        registerTouchIdHandler();
        registerStopTouchIdHandler();

        registerOpenOtherAppHandler();

        registerSystemSettingHandler();

        registerDeleteFilesHandler();

        registerLogoutHandler();

        registerIsFileExistsHandler();

        registerGetStringFromFile();

        registerNavigateToIMViewHandler();
        registerChatRoomListHandler();
        registerRemoveChatRoomHandler();
        
        registerScreenTrackingHandler();
        registerEventTrackingHandler();
        registerAddCalendarEventHandler();
        registerNavigateToInternalWebViewHandler();
    }

    /**
     * Each container goes through registerContainer, so MyWVJBHandler instances get the permission
     * holder before they are registered.
     */
    protected void registerContainerHandlers() {
        for (WVJBHandlerContainer container : wvjbHandlerContainers) {
            registerContainer(container);
        }
    }

    /**
     * Reached only from registerAllHandler when the build config reports debug, so these names are
     * not registered for the page in other builds.
     */
    protected void registerDebugHandlers() {

        registerLogM800Handler();
        registerPushReceivedHandler();
        registerHkidHandler();
        registerFakeGcmMessageHandler();
        registerBadThreadCallGetCache();
    }

    /**
     * The handler is registered under the container's name. A raw WVJBHandler is registered as it
     * is, without the permission holder.
     */
    private void registerContainer(WVJBHandlerContainer container) {
        WVJBWebView.WVJBHandler handler = container.getWVJBHandler();
        // Only MyWVJBHandler instances receive the fragment's permission holder, and they get it
        // before the page can call them.
        if (handler instanceof MyWVJBHandler) {
            ((MyWVJBHandler) handler).setPermissionHandlerHolder(((BaseWebViewFragment) fragmentView).getPermissionHandlerHolder());
        }
        final String mHandlerName = container.getHandlerName();
        ((WVJBBrowserView) browserView).registerHandlerForWebView(mHandlerName, handler);
    }

    /**
     * Used by takeDocPhoto so that its outcome reaches the page of the fragment now shown on top,
     * which may not be the one that started the capture.
     */
    private ZygoteBridgedWebViewFragmentPresenter getTopPresenter() {
        // Falls back to this presenter when the navigator has no top fragment or the lookup or
        // cast throws.
        ZygoteBridgedWebViewFragmentPresenter result = this;
        try {
            // A top fragment that is not a ZygoteBridgedWebViewFragment makes this cast throw, and
            // the catch keeps this presenter as the result.
            ZygoteBridgedWebViewFragment topBaseFragmentForMainFragmentContainer = (ZygoteBridgedWebViewFragment) ((BaseWebViewFragment) (fragmentView)).getNavigator().getTopBaseFragmentForMainFragmentContainer();
            if (null != topBaseFragmentForMainFragmentContainer) {
                result = topBaseFragmentForMainFragmentContainer.getZygoteBridgedWebViewFragmentPresenter();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private void resetOtpListening() {
        // Clearing the expected text and length makes the SMS listener ignore any message that
        // still arrives.
        stopOtpListening();
        currentMessage = null;
        otpLength = 0;
    }

    /**
     * Text expected immediately before the OTP in an SMS, as sent by startReadingOTP. null means
     * listening is off, and the SMS listener ignores everything.
     */
    private String currentMessage;

    private void startOtpListening(String matchingMessage, int otpLength) {
        // A fresh receiver is created on every start, after the earlier one is stopped.
        stopOtpListening();
        // The new receiver is created after stopOtpListening has unregistered and cleared the
        // previous one, so this presenter never has two receivers registered.
        smsReceiver = new SmsReceiver();

        this.currentMessage = matchingMessage;
        this.otpLength = otpLength;

        // The receiver is registered at runtime for SMS_RECEIVED, so it hears messages only
        // between this call and stopOtpListening.
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // Priority 1000 places this receiver ahead of lower-priority receivers of the ordered SMS
        // broadcast.
        filter.setPriority(1000);
        activity.registerReceiver(smsReceiver, filter);
        // The listener is attached after registration. smsListener then compares each incoming
        // message with currentMessage and otpLength.
        smsReceiver.registerSMSListener(smsListener);
    }

    private void stopOtpListening() {
        if (smsReceiver != null) {
            // The listener is detached before the receiver is unregistered, so a message arriving
            // in between is not passed on.
            smsReceiver.unregisterSMSListener(smsListener);
            try {
                // Unregistering a receiver that is not registered throws, which is swallowed so
                // stopping is harmless when nothing is listening.
                activity.unregisterReceiver(smsReceiver);
            } catch (Exception e) {
                // receiver was not registered
            }
            // Cleared so the next stop finds nothing to unregister and the next start creates a
            // new receiver.
            smsReceiver = null;
        }
    }

    // Takes the OTP that follows the expected text in an incoming SMS.
    private SmsReceiver.SMSListener smsListener = new SmsReceiver.SMSListener() {
        @Override
        public void onMessageReceived(SMSObj smsObj) {
            // Ignores SMS unless listening was started with expected text and a positive OTP
            // length.
            if (currentMessage == null || otpLength <= 0) return;
            Timber.d("onMessageReceived: %s", smsObj);

            // A null body becomes empty so indexOf and length below cannot throw.
            if (smsObj.getMessage() == null) smsObj.setMessage("");

            // Only the first occurrence of the expected text is used. A message that contains it
            // twice yields the code after the first one.
            int secretCodeIndex = smsObj.getMessage().indexOf(currentMessage);

            // The OTP is the otpLength characters right after the expected text; with text "code "
            // (5 chars) found at index 10 and length 6, it is characters 15 to 20, endIndex 21.
            int startIndex = secretCodeIndex + (currentMessage.length());
            int endIndex = secretCodeIndex + (currentMessage.length()) + otpLength;

            // Null when the expected text is absent or the message ends before all OTP characters;
            // the page is still notified with null.
            String otp = (secretCodeIndex > -1 && endIndex <= smsObj.getMessage().length())
                    ? smsObj.getMessage().substring(startIndex, endIndex)
                    : null;

            Timber.d("opt: \"%s\" length: %s", otp, otp != null ? otp.length() : null);

            // The page is notified for every message received while listening, including messages
            // without the expected text, where otp is null.
            callOnOTPReceived(otp);
        }
    };

    /**
     * Scans with the card.io activity. The expiry is scanned but not required, manual entry is
     * suppressed, the app theme is kept, and the card image is returned, which the openOCR
     * listener encrypts and stores.
     */
    private void openCardIoScanner(String module) {
        Timber.d("toCardIOActivity :%s", module);

        // The result comes back to the fragment with request code 10; the bar and button texts are
        // looked up per module.
        Intent mIntent = new Intent(activity, CardIOActivity.class)
                .putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false)
                .putExtra(CardIOActivity.EXTRA_SCAN_EXPIRY, true)
                .putExtra("io.card.payment.inputManuallyButtonDelayToBeVisible", 0)
                .putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true)
                .putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO, true)
                .putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME, true)
                .putExtra(CardIOActivity.EXTRA_GUIDE_COLOR, Color.GREEN)
                .putExtra(CardIOActivity.EXTRA_SUPPRESS_SCAN, false)
                .putExtra(CardIOActivity.EXTRA_RETURN_CARD_IMAGE, true)
                .putExtra("io.card.payment.topbarDisplay", baseRepo.getLanguageFromNativeJson(module, "ocr_title"))
                .putExtra("io.card.payment.bottombarDisplay", baseRepo.getLanguageFromNativeJson(module, "ocr_scanfail"))
                .putExtra("io.card.payment.bottombarMessage", baseRepo.getLanguageFromNativeJson(module, "ocr_instructions"))
                .putExtra("io.card.payment.buttonInputManually", baseRepo.getLanguageFromNativeJson(module, "ocr_manualsubmit"));

        ((BaseWebViewFragment) (fragmentView)).startActivityForResult(mIntent, 10);
    }

    private void openBiometricSettings(String type) {
        // A plain Intent is built first and replaced for TOUCH_ID, so only the app-details branch
        // uses this instance.
        Intent biometricSettings = new Intent();
        // "TOUCH_ID" (any case) opens the general settings screen; any other type, including null,
        // opens this app's details page.
        if (type != null && type.equalsIgnoreCase("TOUCH_ID")) {
            biometricSettings = new Intent(Settings.ACTION_SETTINGS);
        } else {
            //deep link to app specific settings
            biometricSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package URI names this app, so the system opens this app's own details page.
            biometricSettings.setData(Uri.fromParts("package", activity.getPackageName(), null));
        }

        //open settings
        activity.startActivity(biometricSettings);
    }

    private void registerDeleteFilesHandler() {
        final String mHandlerName = "deleteFiles";
        ((WVJBBrowserView) browserView).registerHandlerForWebView(mHandlerName, new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("deleteFiles data: %s", data);
                String storeFilePath = null;
                try {
                    storeFilePath = data.getString("filePath");
                    boolean isFolder = data.getBoolean("isFolder");
                    // filePath is relative to the cache root; a missing filePath or isFolder
                    // throws JSONException and no response is sent.
                    File storeFile = new File(cache.getRootFolder(), storeFilePath);

                    // Paths that resolve outside the root, for example through "..", and files
                    // that do not exist are rejected with E0004.
                    if (isInsideRootFolder(storeFile) && storeFile.exists()) {
                        // The repository performs the delete. A success answer carries no data.
                        baseRepo.deleteFile(storeFile);
                        callback.callback(buildResponse(true, null, false).first);
                    } else {
                        Pair<JSONObject, JSONObject> errorWrapper = buildResponse(false, "E0004", true);
                        // The error response echoes the requested path back to the page.
                        errorWrapper.second.put("filePath", storeFilePath);
                        callback.callback(errorWrapper.first.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Changes brightness only for this activity's window, not the system setting, and sends no
     * answer to the page.
     */
    private void registerScreenBrightnessHandler() {
        final String mHandlerName = "screenBrightness";
        ((WVJBBrowserView) browserView).registerHandlerForWebView(mHandlerName, new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("screenBrightness data: %s", data);
                try {
                    // A missing or non-boolean setMaximum only logs, and the brightness is left as
                    // it is.
                    boolean setMaximum = data.getBoolean("setMaximum");
                    // The attributes object is edited and then applied with setAttributes, since
                    // changing the returned object alone does not update the window.
                    WindowManager.LayoutParams layoutpars = activity.getWindow().getAttributes();

                    if (setMaximum) {
                        // The original brightness is saved only on the first override, so repeated
                        // maximum requests do not replace it with 1.
                        if (!brightnessOverridden) {
                            lastPosition = layoutpars.screenBrightness;
                            Timber.d("mOriginalBrightness %s", lastPosition);
                            brightnessOverridden = true;
                        }
                        // A value of 1 is full brightness for this window only.
                        layoutpars.screenBrightness = 1;
                        activity.getWindow().setAttributes(layoutpars);
                    } else {
                        // Restoring without a prior override does nothing, so the window keeps its
                        // current value.
                        if (brightnessOverridden) {
                            Timber.d("set to original Brightness: %s", lastPosition);
                            layoutpars.screenBrightness = lastPosition;
                            activity.getWindow().setAttributes(layoutpars);
                            brightnessOverridden = false;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private boolean isInsideRootFolder(File file) {
        try {
            // Canonical paths resolve "." and ".." segments and symbolic links before the
            // comparison.
            String root = new File(cache.getRootFolder(), ".").getCanonicalPath();
            String path = file.getCanonicalPath();
            // The separator is appended so a sibling such as "/data/root2" does not pass as inside
            // "/data/root".
            String rootPrefix = root.endsWith(File.separator) ? root : root + File.separator;
            return path.equals(root) || path.startsWith(rootPrefix);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the root.
            return false;
        }
    }

    /**
     * Reads a UTF-8 text file under the cache root and returns its text as data.value. A path
     * outside the root or a read error answers fail.
     */
    public void registerGetStringFromFile() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("getStringFromFile", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("getStringFromFile data: %s", data);
                String storeFilePath = null;
                try {
                    storeFilePath = data.getString("filePath");
                    File storeFile = new File(cache.getRootFolder(), storeFilePath);
                    // Reading is refused for any path resolving outside the cache root.
                    if (!isInsideRootFolder(storeFile)) {
                        callback.callback("{\"status\": \"fail\"}");
                        return;
                    }

                    // The file is read on jobExecutor and the result is delivered through
                    // mainThreadScheduler; a read error answers with status fail.
                    new ReadUTF8FileUseCase(baseRepo, jobExecutor, mainThreadScheduler)
                            .setArg1(storeFile.getAbsolutePath())
                            .execute(new StubSubscriber<APIResultEntity>() {
                                @Override
                                public void onError(Throwable e) {
                                    callback.callback("{\"status\": \"fail\"}");
                                }

                                @Override
                                public void onNext(APIResultEntity entity) {
                                    try {
                                        Pair<JSONObject, JSONObject> responsePair = buildResponse(true, null, true);
                                        // The file text is sent as data.value inside an otherwise
                                        // standard success response.
                                        responsePair.second.put("value", entity.getStrData().getValue());
                                        callback.callback(responsePair.first);
                                    } catch (JSONException e) {
                                    }
                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Answers success only when a fingerprint can be used now. It also stores the helper in
     * fingerPrintHelper, so stopValidateTouchID can reach it later.
     */
    private void registerCheckTouchIdHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("checkTouchIDEnable", new MyWVJBHandler() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("checkTouchIDEnable data: %s", data);
                // The fingerprint API exists only from API 23, so older devices report E0006 like
                // missing hardware.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    callback.callback(buildResponse(false, "E0006", false).first);
                } else {
                    fingerPrintHelper = FingerPrintHelper.getInstance();
                    if (!fingerPrintHelper.isFingerprintHardwareAvailable()) {
                        callback.callback(buildResponse(false, "E0006", false).first);
                    } else {
                        // E0007 means the hardware exists but there is no secure lock screen or no
                        // enrolled fingerprint.
                        if (!fingerPrintHelper.isKeyguardSecure() || !fingerPrintHelper.hasEnrolledFingerprint()) {
                            callback.callback(buildResponse(false, "E0007", false).first);
                        } else {
                            callback.callback(buildResponse(true, null, false).first);
                        }
                    }
                }
            }
        });
    }

    /**
     * Registered under setTouchIDEnable below API 23 in place of the real handler, and answers
     * E0006 to every request.
     */
    private void registerTouchIdUnsupportedHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("setTouchIDEnable", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("setTouchIDEnable");
                callback.callback(buildResponse(false, "E0006", false).first);
            }
        });
    }

    /**
     * Bound to the looper of the thread that creates this presenter.
     */
    private Handler handler = new Handler();

    /**
     * Encrypts the passcode the page sends with a cipher unlocked by a fingerprint scan, then
     * stores the Base64 ciphertext and its IV in the cache for validateTouchID to decrypt later.
     */
    private void registerSetTouchIdHandler() {
        // Below API 23 the same handler name is registered with a stub that always answers E0006.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            registerTouchIdUnsupportedHandler();
        } else {
            ((WVJBBrowserView) browserView).registerHandlerForWebView("setTouchIDEnable", new MyWVJBHandler() {
                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                    Timber.d("setTouchIDEnable");
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        callback.callback(buildResponse(false, "E0006", false).first);
                    } else {
                        String type, passcode;
                        try {
                            type = data.getString("type");
                            passcode = data.getString("passcode");

                            // The checks repeat those of checkTouchIDEnable, so a device that
                            // passed that check can still get E0006 or E0007 here if its state
                            // changed in between.
                            fingerPrintHelper = FingerPrintHelper.getInstance();
                            if (!fingerPrintHelper.isFingerprintHardwareAvailable()) {
                                callback.callback(buildResponse(false, "E0006", false).first);
                            } else if (!fingerPrintHelper.isKeyguardSecure() || !fingerPrintHelper.hasEnrolledFingerprint()) {
                                callback.callback(buildResponse(false, "E0007", false).first);
                            } else {
                                // A new callback is made per request. It answers the page for its
                                // outcome and then removes itself through releaseAuthCallback.
                                final FingerprintManagerCompat.AuthenticationCallback authCallback = new FingerprintManagerCompat.AuthenticationCallback() {
                                    private void releaseAuthCallback() {
                                        // The scan is cancelled at once, but unregistering is
                                        // posted so it runs after this callback has returned.
                                        fingerPrintHelper.cancelFingerPrintScan();

                                        // Captured so the posted Runnable unregisters this same
                                        // callback object.
                                        final FingerprintManagerCompat.AuthenticationCallback authCallback = this;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                fingerPrintHelper.unregisterAuthCallback(authCallback);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                                        Timber.d("onAuthenticationError errMsgId: %s errString: %s", errMsgId, errString);
                                        // Lockout maps to E0009, hardware unavailable to E0006,
                                        // cancelled to E0012, and every other error to E0008.
                                        String errorCode = errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                                                ? "E0009"
                                                : errMsgId == FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE
                                                ? "E0006"
                                                : errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED
                                                ? "E0012"
                                                : "E0008";
                                        callback.callback(buildResponse(false, errorCode, false).first);
                                        releaseAuthCallback();
                                    }

                                    @Override
                                    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                                    }

                                    @Override
                                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                                        Timber.d("onAuthenticationSucceeded result: %s", result);
                                        // This cipher is the one unlocked by the fingerprint, so
                                        // encryption only succeeds after a successful scan.
                                        Cipher cipher = result.getCryptoObject().getCipher();
                                        try {
                                            // The passcode bytes use the platform default charset,
                                            // which is UTF-8 on Android.
                                            byte[] encrypted = cipher.doFinal(passcode.getBytes());
                                            // URL_SAFE Base64 uses - and _ in place of + and /,
                                            // and validateTouchID decodes with the same flag.
                                            String encryptedStr = Base64.encodeToString(encrypted, Base64.URL_SAFE);
                                            // The IV is stored with the ciphertext because
                                            // decrypting later needs both.
                                            String initialVectorInBase64 = Base64.encodeToString(cipher.getIV(), Base64.URL_SAFE);
                                            Timber.d("encrypted: %s iv: %s", encryptedStr, initialVectorInBase64);

                                            // Only "pin" and "pwd" are stored, in separate keys;
                                            // any other type still gets a success response but
                                            // nothing is saved.
                                            if ("pin".equalsIgnoreCase(type)) {
                                                cache.saveStr("KEY_ENCRYPTED_PIN_FOR_FINGERPRINT_AUTH", encryptedStr);
                                                cache.saveStr("KEY_IV_ENCRYPTED_PIN", initialVectorInBase64);
                                            } else if  ("pwd".equalsIgnoreCase(type)) {
                                                cache.saveStr("KEY_ENCRYPTED_PASSWORD_FOR_FINGERPRINT_AUTH", encryptedStr);
                                                cache.saveStr("KEY_IV_ENCRYPTED_PASSWORD", initialVectorInBase64);
                                            }

                                            // The callback is released before the answer is sent,
                                            // so no further scan events reach it.
                                            releaseAuthCallback();
                                            // Success carries no data; the encrypted passcode
                                            // stays on the device.
                                            callback.callback(buildResponse(true, null, false).first);
                                        } catch (IllegalBlockSizeException | BadPaddingException e) { e.printStackTrace(); }

                                    }

                                    @Override
                                    public void onAuthenticationFailed() {
                                        // A single unrecognised finger ends the attempt with E0008
                                        // instead of letting the user retry.
                                        callback.callback(buildResponse(false, "E0008", false).first);
                                        releaseAuthCallback();
                                    }
                                };

                                // The callback is registered before the scan starts, so the helper
                                // has somewhere to deliver every scan event.
                                fingerPrintHelper.registerAuthCallback(authCallback);
                                try {
                                    // This only starts the scan, or throws when the key has been
                                    // invalidated, for example after the enrolled fingerprints
                                    // changed. The scan outcome arrives later on authCallback.
                                    fingerPrintHelper.fingerprintAuthForEncrypt();
                                } catch (KeyPermanentlyInvalidatedException e) {
                                    e.printStackTrace();
                                    // No scan will run, so the callback is removed immediately
                                    // instead of through releaseAuthCallback.
                                    fingerPrintHelper.unregisterAuthCallback(authCallback);
                                    // Old ciphertexts are dropped and a new key generated, so the
                                    // page must enrol again after E0010.
                                    clearStoredCredentials();
                                    fingerPrintHelper.regenerateKey();
                                    callback.callback(buildResponse(false, "E0010", false).first);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A missing type or passcode answers with failure and no error code.
                            callback.callback(buildResponse(false, null, false).first);
                        }
                    }
                }
            });
        }
    }

    private void clearStoredCredentials() {
        // Removes both PIN and password ciphertexts along with their IVs, so no entry outlives its
        // key.
        cache.removeStrs("KEY_ENCRYPTED_PASSWORD_FOR_FINGERPRINT_AUTH",
                "KEY_ENCRYPTED_PIN_FOR_FINGERPRINT_AUTH",
                "KEY_IV_ENCRYPTED_PASSWORD",
                "KEY_IV_ENCRYPTED_PIN");
    }

    /**
     * Below API 23, validateTouchID is registered with this stub, which answers E0006.
     */
    private void registerValidateTouchIdHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("validateTouchID", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("validateTouchID data: %s", data);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    callback.callback(buildResponse(false, "E0006", false).first);
                }
            }
        });
    }

    private boolean stateFlag = false;

    /**
     * Decrypts the stored PIN or password after a fingerprint scan and returns it to the page as
     * data.passcode. The result codes mirror those of setTouchIDEnable.
     */
    private void registerTouchIdHandler() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            registerValidateTouchIdHandler();
        } else {
            ((WVJBBrowserView) browserView).registerHandlerForWebView("validateTouchID", new MyWVJBHandler() {
                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                    Timber.d("validateTouchID data: %s", data);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        JSONObject result = buildResponse(false, "E0006", false).first;
                        callback.callback(result);
                    } else {
                        try {
                            // A missing type goes to the catch at the end and answers fail without
                            // an errorCode.
                            String type = data.getString("type");
                            fingerPrintHelper = FingerPrintHelper.getInstance();
                            if (!fingerPrintHelper.isFingerprintHardwareAvailable()) {
                                JSONObject result = buildResponse(false, "E0006", false).first;
                                callback.callback(result);
                            } else if (!fingerPrintHelper.isKeyguardSecure() || !fingerPrintHelper.hasEnrolledFingerprint()) {
                                JSONObject result = buildResponse(false, "E0007", false).first;
                                callback.callback(result);
                            } else {
                                // Only "pin" and "pwd", in any case, have stored entries. Any
                                // other type leaves both values null.
                                String toBeDecrypted = null;
                                String ivStr = null;
                                if ("pin".equalsIgnoreCase(type)) {
                                    toBeDecrypted = cache.getStr("KEY_ENCRYPTED_PIN_FOR_FINGERPRINT_AUTH");
                                    ivStr = cache.getStr("KEY_IV_ENCRYPTED_PIN");
                                } else if ("pwd".equalsIgnoreCase(type)) {
                                    toBeDecrypted = cache.getStr("KEY_ENCRYPTED_PASSWORD_FOR_FINGERPRINT_AUTH");
                                    ivStr = cache.getStr("KEY_IV_ENCRYPTED_PASSWORD");
                                }
                                // A type never enrolled, an unknown type, or a store emptied after
                                // E0010 all answer E0004 before any scan starts.
                                if (TextUtils.isEmpty(toBeDecrypted) || TextUtils.isEmpty(ivStr)) {
                                    JSONObject result = buildResponse(false, "E0004", false).first;
                                    callback.callback(result);
                                } else {
                                    // Each request gets its own callback, released through finish
                                    // after every outcome.
                                    FingerprintManagerCompat.AuthenticationCallback authCallback = new FingerprintManagerCompat.AuthenticationCallback() {
                                        // Cancels the scan at once and posts the unregister, so
                                        // the removal runs after this callback has returned.
                                        private void finish() {
                                            fingerPrintHelper.cancelFingerPrintScan();
                                            FingerprintManagerCompat.AuthenticationCallback self = this;
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    fingerPrintHelper.unregisterAuthCallback(self);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onAuthenticationError(int errMsgId, CharSequence errString) {
                                            Timber.d("onAuthenticationError errMsgId: %s errString: %s", errMsgId, errString);
                                            String touchErrCode;
                                            // Uses the same mapping as setTouchIDEnable: lockout
                                            // E0009, hardware unavailable E0006, cancelled E0012,
                                            // any other error E0008.
                                            if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                                                touchErrCode = "E0009";
                                            } else if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE) {
                                                touchErrCode = "E0006";
                                            } else if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                                                touchErrCode = "E0012";
                                            } else {
                                                touchErrCode = "E0008";
                                            }
                                            JSONObject result = buildResponse(false, touchErrCode, false).first;
                                            callback.callback(result);
                                            finish();
                                        }

                                        @Override
                                        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                                        }

                                        @Override
                                        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                                            // The ciphertext is read again from the cache when the
                                            // scan succeeds, using the same type rules as the
                                            // check above.
                                            String toBeDecrypted = null;
                                            Timber.d("onAuthenticationSucceeded result: %s", result);
                                            Cipher cipher = result.getCryptoObject().getCipher();
                                            try {
                                                if ("pin".equalsIgnoreCase(type)) {
                                                    toBeDecrypted = cache.getStr("KEY_ENCRYPTED_PIN_FOR_FINGERPRINT_AUTH");
                                                } else if ("pwd".equalsIgnoreCase(type)) {
                                                    toBeDecrypted = cache.getStr("KEY_ENCRYPTED_PASSWORD_FOR_FINGERPRINT_AUTH");
                                                }
                                                // Decoded with URL_SAFE to match how
                                                // setTouchIDEnable encoded it. The cipher, unlocked
                                                // by the scan and set up with the stored IV, returns
                                                // the passcode bytes, which are turned into text
                                                // with the default charset.
                                                String decrypted = new String(cipher.doFinal(Base64.decode(toBeDecrypted, Base64.URL_SAFE)));
                                                Timber.d("toBeDecrypted : %s iv : %s", toBeDecrypted, Base64.encodeToString(cipher.getIV(), Base64.URL_SAFE));
                                                // The decrypted passcode is sent back as
                                                // data.passcode in a success response.
                                                Pair<JSONObject, JSONObject> parsed = buildResponse(true, null, true);
                                                parsed.second.put("passcode", decrypted);
                                                callback.callback(parsed.first);
                                                finish();
                                            } catch (IllegalBlockSizeException | BadPaddingException | JSONException exception) {
                                                exception.printStackTrace();
                                                // A decryption or JSON failure answers fail without
                                                // an errorCode, and the callback is still released.
                                                callback.callback(buildResponse(false, null, false).first);
                                                finish();
                                            }
                                        }

                                        @Override
                                        public void onAuthenticationFailed() {
                                            // A single unrecognised finger ends this request with
                                            // E0008 and releases the callback.
                                            JSONObject result = buildResponse(false, "E0008", false).first;
                                            callback.callback(result);
                                            finish();
                                        }
                                    };

                                    // Registered before the scan starts so every scan event
                                    // reaches it.
                                    fingerPrintHelper.registerAuthCallback(authCallback);
                                    // The IV is read again by type, because decryption needs the
                                    // IV that setTouchIDEnable stored next to the ciphertext.
                                    String decryptIvStr = null;
                                    try {
                                        if ("pin".equalsIgnoreCase(type)) {
                                            decryptIvStr = cache.getStr("KEY_IV_ENCRYPTED_PIN");
                                        } else if ("pwd".equalsIgnoreCase(type)) {
                                            decryptIvStr = cache.getStr("KEY_IV_ENCRYPTED_PASSWORD");
                                        }
                                        Timber.d("decrypt ivStr: %s", decryptIvStr);
                                        // The scan starts here with the decoded IV, and its
                                        // outcome arrives on authCallback.
                                        fingerPrintHelper.fingerprintAuthForDecrypt(Base64.decode(decryptIvStr, Base64.URL_SAFE));
                                    } catch (KeyPermanentlyInvalidatedException e) {
                                        // The key was invalidated (e.g. fingerprints changed): drop stored data and start over
                                        e.printStackTrace();
                                        fingerPrintHelper.unregisterAuthCallback(authCallback);
                                        clearStoredCredentials();
                                        fingerPrintHelper.regenerateKey();
                                        JSONObject result = buildResponse(false, "E0010", false).first;
                                        callback.callback(result);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            JSONObject result = buildResponse(false, null, false).first;
                            callback.callback(result);
                        }
                    }
                }
            });
        }
    }

    private void registerStopTouchIdHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("stopValidateTouchID", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("stopValidateTouchID data: %s", data);
                // Only cancels the running scan and sends no answer itself. It does nothing below
                // API 23 or before a fingerprint handler has set fingerPrintHelper.
                if (fingerPrintHelper != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    fingerPrintHelper.cancelFingerPrintScan();
                }
            }
        });
    }

    /**
     * Opens the chat screen for action MSG or starts a call for action CALL, asking for
     * RECORD_AUDIO first when it is not granted. Any other action does nothing and sends no
     * answer.
     */
    private void registerNavigateToIMViewHandler(){
        ((WVJBBrowserView) browserView).registerHandlerForWebView("navigateToIMView", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("navigateToIMView data: %s", data);
                // Gson maps the whole request JSON onto IMFragmentArgument by field name.
                IMFragmentArgument argument = GsonUtil.fromJson(data.toString(), IMFragmentArgument.class);
                // Action matching ignores case, so "msg" and "MSG" both open the chat.
                if(argument.getAction().equalsIgnoreCase("MSG")){
                    Bundle fragmentArguments = new Bundle();
                    fragmentArguments.putInt("KEY_CUSTOM_TRANSITION_ANIMATION",argument.getTransition());
                    fragmentArguments.putSerializable("KEY_SERIALIZABLE_1",argument);
                    // REPLACE maps to POP_AND_ADD and any other type to ADD_FRAGMENT, the same
                    // mapping as toFragmentTransactionType.
                    String action = "REPLACE".equals(argument.getType()) ? "POP_AND_ADD" : "ADD_FRAGMENT";

                    ConciseNavigator navigator = (ConciseNavigator) ((BaseWebViewFragment)fragmentView).getNavigator();

                    try {
                        // Bridge request code "1" is the code nativeOnBack checks, so params that
                        // the opened screen sends with nativeOnBack are answered back to this
                        // fragment.
                        navigator.toRxChat(new NavigationCommands(new NavigationControl().setAction(action).setFragmentArgument(fragmentArguments).setBridgeRequest(new BridgeRequest("1")).setAnswerPullableReceiver(fragmentView).setDoRequestForAnswer(true)));
                    } catch (UnsupportedOperationException e) {
                        // E0013 tells the page that the navigator does not support this route.
                        JSONObject result = buildResponse(false, "E0013", false).first;
                        callback.callback(result);
                    }
                } else if(argument.getAction().equalsIgnoreCase("CALL")) {
                    // With RECORD_AUDIO granted the call starts at once. Otherwise the permission
                    // is requested, and the call starts only if the user grants it.
                    if(TNGPermissionMgr.isPermissionGranted(Manifest.permission.RECORD_AUDIO)){
                        ((BaseActivity)activity).getPermissionHandler();
                        makeOnNetCall(argument);
                    }else{
                        ((BaseActivity)activity).getPermissionHandler().requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, new PermissionResultListener() {
                            @Override
                            public void onRequestPermissionsResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
                                if(TNGPermissionMgr.isAllGranted(grantResults)) {
                                    ((BaseActivity)activity).getPermissionHandler();
                                    makeOnNetCall(argument);
                                } else {
                                    // A refusal answers E0002. The call paths themselves send no
                                    // answer.
                                    JSONObject result = buildResponse(false, "E0002", false).first;
                                    callback.callback(result);
                                }
                            }
                        });
                    }
                }

            }
        });
    }

    /**
     * Opens an internal browser screen for externalUrl, passing postParam and both transitions
     * through the fragment arguments. Failures answer E0002, and success sends nothing.
     */
    private void registerNavigateToInternalWebViewHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("navigateToInternalWebView", new MyWVJBHandler() {

            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("navigateToInternalWebView data: %s", data);
                try {
                    String menuKey = data.optString("menuKey");
                    String path = data.optString("path");
                    String params = data.optString("params");
                    String type = data.getString("type");
                    Integer transition = data.optInt("transition");
                    // A null transitionBack is derived from transition just below, as in the
                    // navigate handler.
                    Integer transitionBack = data.isNull("transitionBack") ? -1 : data.optInt("transitionBack");
                    String postParam = data.optString("postParam");
                    // A null externalUrl is stored as null in the arguments rather than as a
                    // string.
                    String externalUrl = data.isNull("externalUrl") ? null : data.optString("externalUrl");
                    if (transitionBack == -1) {
                        transitionBack = mapTransitionFlag(transition);
                    }
                    Bundle fragmentArguments = new Bundle();
                    fragmentArguments.putString("KEY_URL_TO_BE_LOADED",externalUrl);
                    fragmentArguments.putString("KEY_URL_POST_PARAM",postParam);
                    fragmentArguments.putInt("KEY_CUSTOM_TRANSITION_ANIMATION",transition);
                    fragmentArguments.putInt("KEY_CUSTOM_TRANSITION_ANIMATION_BACK",transitionBack);
                    String action = "REPLACE".equals(type) ? "POP_AND_ADD" : "ADD_FRAGMENT";
                    ConciseNavigator navigator = (ConciseNavigator) ((BaseWebViewFragment)fragmentView).getNavigator();

                    try {
                        // Uses bridge request code "1", so nativeOnBack from the opened screen can
                        // answer params back here.
                        navigator.toInternalBrowser(new NavigationCommands(new NavigationControl().setAction(action).setFragmentArgument(fragmentArguments).setBridgeRequest(new BridgeRequest("1")).setAnswerPullableReceiver(fragmentView).setDoRequestForAnswer(true)));
                    } catch (UnsupportedOperationException e) {
                        JSONObject result = buildResponse(false, "E0002", false).first;
                        callback.callback(result);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any other exception, such as a missing type, answers E0002 as a string.
                    JSONObject result = buildResponse(false, "E0002", false).first;
                    callback.callback(result.toString());
                }
            }
        });
    }

    private void makeOnNetCall(IMFragmentArgument argument) {
        // The call targets the number in the argument's profile through the messenger. Events are
        // only logged, and nothing is sent back to the page.
        ServantManager.getManager().getServant(MsgServants.VERY_SIMPLE_MESSENGER).makeOnNetCall(argument.getProfile().getTngNumber()).subscribe(new Subscriber<CallEvent>() {
            @Override
            public void onCompleted() {
                Timber.d("makeOnNetCall Completed");
            }
            @Override
            public void onError(Throwable e) {
                Timber.d("makeOnNetCall Error");
            }
            @Override
            public void onNext(CallEvent event) {
                Timber.d("makeOnNetCall Success CallID:%s",event.getIMCallSession().getCallID());
            }
        });
    }

    /**
     * Encodes the page's data field as UTF-8 bytes, encrypts them and returns the result as
     * data.encodedData. Failures answer a bare fail.
     */
    private void registerAESEncodeHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("AESEncode", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("AESEncode");
                boolean valid = true;
                String plainData = data.optString("data");
                if (null == plainData) {
                    valid = false;
                }
                if (valid) {
                    Pair<JSONObject, JSONObject> parsed = buildResponse(true, null, true);
                    JSONObject result = parsed.second;
                    try {
                        result.put("encodedData", new AES(baseRepo).encrypt("YOUR_AES_KEY", plainData.getBytes("UTF8")));
                        callback.callback(parsed.first.toString());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        valid = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        valid = false;
                    }
                }
                // Set to false by the null check or by either exception, so each failure answers
                // fail once.
                if (!valid) {
                    callback.callback("{\"status\": \"fail\"}");
                }
            }
        });

    }

    /**
     * Encrypts the page's data field with the public key from the repository's PEM certificate and
     * returns the result as data.encryptedData.
     */
    private void registerRSAEncryptHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("RSAEncrypt", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("RSAEncrypt");
                String plainData = data.optString("data");
                boolean valid = true;
                if (null == plainData) {
                    valid = false;
                }
                if (valid) {
                    Pair<JSONObject, JSONObject> parsed = buildResponse(true, null, true);
                    JSONObject result = parsed.second;
                    try {
                        // The certificate is read again on every request rather than kept in a
                        // field.
                        PublicKey pk = baseRepo.readCertificateFromPem();
                        result.put("encryptedData", new MessageDigest(baseRepo).encryptRSAToString(plainData, pk));
                        callback.callback(parsed.first.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        valid = false;
                    }
                }
                if (!valid) {
                    callback.callback("{\"status\": \"fail\"}");
                }
            }
        });
    }

    /**
     * Looks up a contact's phone rows by lookup key on the job executor. firstResultListener
     * receives a full success response whose data.contactList holds the row, with lookupKey added.
     */
    private void queryContactByLookupKey(String lookupKey, ResultListener<JSONObject> firstResultListener) {
        // A null key fails at once without starting a query.
        if (null == lookupKey) {
            firstResultListener.onResult(false, null);
            return;
        }
        QueryArgs queryArgs = new QueryArgs();
        // The platform URI is re-parsed into the domain-layer Uri type that QueryArgs expects.
        queryArgs.setUri(com.domain.sinodynamic.tng.consumer.net.http.block.Uri.parse(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString()));
        // Each projection reads one phone column and names it in the output object: NUMBER as
        // mobileNo, DISPLAY_NAME as contactName, _ID as contactId.
        BaseProjection projections[] = {
            new StringProjection().setValue(ContactsContract.CommonDataKinds.Phone.NUMBER).setOutputKey("mobileNo"),
            new StringProjection().setValue(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME).setOutputKey("contactName"),
            new StringProjection().setValue(ContactsContract.CommonDataKinds.Phone._ID).setOutputKey("contactId")
        };
        queryArgs.setProjections(projections);
        // The key is passed as a selection argument rather than joined into the clause text, so
        // its characters are never read as SQL.
        queryArgs.setSelection(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + "=?");
        queryArgs.setSelectionArgs(new String[] { lookupKey });
        ContentResolverQueryable contentResolverQueryable = new ContentResolverQueryable();
        new QueryToJSONObject(baseRepo, jobExecutor, backgroundThreadScheduler, mainThreadScheduler).setQueryArgs(queryArgs).setQuerable(contentResolverQueryable).execute(new StubSubscriber<JSONObject>() {
            @Override
            public void onNext(JSONObject jsonObject) {
                super.onNext(jsonObject);
                // A new response is built for each emitted object, with that object as the only
                // entry in contactList.
                Pair<JSONObject, JSONObject> parsed = buildResponse(true, null, true);
                JSONObject internal = parsed.second;
                try {
                    JSONArray contactList = new JSONArray();
                    internal.put("contactList", contactList);
                    // lookupKey is added to the queried object so the reply has the same four
                    // fields as getContactList entries.
                    jsonObject.put("lookupKey", lookupKey);
                    contactList.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                firstResultListener.onResult(true, parsed.first);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                e.printStackTrace();
                // Errors reach the listener as a failure with a null reply, which editContact
                // turns into a bare fail.
                firstResultListener.onResult(false, null);
            }
        });
    }

    /**
     * Builds a fresh splash flow from the setting and consumer repositories, with the HMAC key
     * from native code. appInit calls it once per request.
     */
    private SplashFlow createSplashFlow(){
        return new SplashFlow(TNGSettingFactory.getInstance().generate(TNGSettingFactory.TNGSettingMode.NORMAL), TNGConsumerFactory.getFactory(activity).generate(TNGConsumerFactory.TNGConsumerMode.NORMAL), jobExecutor, backgroundThreadScheduler, mainThreadScheduler).setPrivateKey(MyNDK.getHmacKey());
    }

    /**
     * Same construction as createSplashFlow, for the cert info flow that callOnNetworkChange
     * starts.
     */
    private GetCertInfoFlow createGetCertInfoFlow() {
        return new GetCertInfoFlow(TNGSettingFactory.getInstance().generate(TNGSettingFactory.TNGSettingMode.NORMAL), TNGConsumerFactory.getFactory(activity).generate(TNGConsumerFactory.TNGConsumerMode.NORMAL), jobExecutor, backgroundThreadScheduler, mainThreadScheduler).setPrivateKey(MyNDK.getHmacKey());
    }

    private boolean finishActivityOnSaveCompleted = false;
    private float originalBrightness = -1.0F;

    /**
     * Downloads downloadLink to savePath/fileName under the cache root on the download executor. A
     * target outside the root is dropped with a warning. No answer is sent on any path.
     */
    protected void registerImageCacheHandler() {
        browserView.registerHandlerForWebView("imageCache", new MyWVJBHandler() {
            @Override
            public void request(JSONObject jsonObject, final WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("imageCache: %s", jsonObject.toString());
                try {
                    String downloadLink = jsonObject.getString("downloadLink");
                    String savePath = jsonObject.getString("savePath");
                    String fileName = jsonObject.getString("fileName");
                    // savePath and fileName are joined onto the cache root before the containment
                    // check, so ".." in either one is caught.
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

    /**
     * Updates the stored version for versionKey, or for versionKey with subVersionKey when one is
     * given. Success carries no data, an unknown key answers E0004 and a missing versionKey
     * answers fail.
     */
    protected void registerVersionUpdateHandler() {
        browserView.registerHandlerForWebView("versionUpdate", new MyWVJBHandler() {
            @Override
            public void request(JSONObject jsonObject, final WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("versionUpdate: %s", jsonObject.toString());
                try {
                    String versionKey = jsonObject.getString("versionKey");
                    String subVersionKey = jsonObject.optString("subVersionKey");
                    final TNGVersionMgr mgr = TNGVersionMgr.getMgr();
                    // An absent or empty subVersionKey selects the single-key update.
                    if ( TextUtils.isEmpty(subVersionKey)) {
                        mgr.updateVersionThrowOnKeyNotFound(versionKey);
                    }

                    else {
                        mgr.updateVersionThrowOnKeyNotFound(versionKey, subVersionKey);
                    }
                    callback.callback(buildResponse(true, null, false).first);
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

    /**
     * Returns data.needUpdate for versionKey, or for versionKey with subVersionKey when one is
     * given. An unknown key answers E0004.
     */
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
                    // data.needUpdate is sent as a JSON boolean.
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

    /**
     * Runs the splash flow with the language file and country, then answers from the cached
     * check-version response. Maintenance gives E0014, an app version below minimumVersion gives
     * E0005, one below suggestVersion gives success with data.response, and anything else plain
     * success. Every answer carries data.env.
     */
    protected void registerAppInitHandler() {
        browserView.registerHandlerForWebView("appInit", new MyWVJBHandler() {

            @Override
            public void request(JSONObject jsonObject, final WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("appInit data: %s", jsonObject);
                try {
                    String country = jsonObject.optString("country");
                    // languagePath is required. A missing one only logs in the outer catch, and
                    // the page gets no answer.
                    final String languagePath = jsonObject.getString("languagePath");
                    final File languageFile = new File(cache.getRootFolder(), languagePath);
                    // A language path outside the cache root skips the splash flow and answers
                    // getEnvInfoPair's E0001 with env.
                    if (!isInsideCacheRoot(languageFile)) {
                        Timber.w("appInit: path outside cache root: %s", languageFile);
                        callback.callback(getEnvInfoPair().first.toString());
                        return;
                    }
                    // The prepackage info list and the absolute language file path go to the
                    // splash flow, with the country as its second argument.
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
                                    // Any exception in the flow answers E0001 with env.
                                    callback.callback(getEnvInfoPair().first.toString());
                                }

                                @Override
                                public void onCompleted() {
                                    super.onCompleted();
                                    final APIResultSession session = getSession();
                                    // Any failed unit in the session answers E0001 with env
                                    // instead of a version verdict.
                                    if(!session.isAllItemUnitSuccess()) {
                                        callback.callback(getEnvInfoPair().first.toString());
                                    }
                                    else{
                                        // The check-version response is read from the cache once
                                        // the flow completes. When it is absent the answer is
                                        // E0001 with env.
                                        final String checkVersion = baseRepo.getCache().getStr("KEY_CHECK_VERSION_API_RESP");
                                        if(checkVersion != null) {
                                            try {
                                                // Only these keys are copied from
                                                // systemVersionResponseRetry into json, and
                                                // json.toString is what the page later receives as
                                                // data.response.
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
                                                // A missing systemVersionResponseRetry object throws
                                                // JSONException, which is answered below with E0001
                                                // and env.
                                                JSONObject systemVersionResponseRetryObj = origin.getJSONObject(systemVersionResponseRetry);
                                                JSONObject json = new JSONObject(systemVersionResponseRetryObj, name);
                                                String suggestVersion = json.getString("suggestVersion");
                                                String minimumVersion = json.getString("minimumVersion");
                                                // systemStatus may be absent, while suggestVersion
                                                // and minimumVersion are required.
                                                String systemStatus = json.optString("systemStatus");

                                                String appVersion = AppBuildConfig.getInstance().getVersionName();
                                                Pair<JSONObject, JSONObject> response;
                                                // Maintenance is checked first and ignores both
                                                // versions. "MAINTENANCE" in any case also matches.
                                                if(systemStatus.equalsIgnoreCase("maintenance")) {
                                                    response = buildResponse(false, "E0014", true);
                                                    response.second.put("response", json.toString());
                                                } else if(!isVersionGreater(appVersion,minimumVersion)) {
                                                    // isVersionGreater is true when the app version is
                                                    // at least the minimum, so its negation means the
                                                    // app is too old. App 3.1 with minimum 3.2 gives
                                                    // E0005.
                                                    response = buildResponse(false, "E0005", true);
                                                    response.second.put("response", json.toString());
                                                } else if(!isVersionGreater(appVersion,suggestVersion) ) {
                                                    // The app is at least the minimum but below
                                                    // suggestVersion, so success is sent with the
                                                    // version data. With app 3.2.0, minimumVersion 3.1
                                                    // and suggestVersion 3.3 this branch runs.
                                                    response = buildResponse(true, null, true);
                                                    response.second.put("response", json.toString());
                                                } else {
                                                    // The app is at least suggestVersion, so success is
                                                    // sent without data.response.
                                                    response = buildResponse(true, null, true);
                                                }

                                                JSONObject data = response.second;
                                                // A build whose app name contains "(REG)" reports
                                                // env REG; others report the domain name from native
                                                // code.
                                                if (activity.getString(com.ellanix.tng.base.R.string.app_name).contains("(REG)")) {
                                                        data.put("env", "REG");
                                                } else {
                                                    String domainName = baseRepo.ndkGetDomainName();
                                                    data.put("env", domainName);
                                                }
                                                // The env value is added to the data object of
                                                // whichever branch ran above.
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

    /**
     * Delegates the containment test to the file utility's isInsideDirectory. An IOException while
     * resolving counts as outside.
     */
    private boolean isInsideCacheRoot(File file) {
        try {
            return ElvavoFileUtil.isInsideDirectory(cache.getRootFolder(), file);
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
        // Stops at the shorter of the two arrays. The first unequal part decides: a higher part
        // gives true and a lower part gives false.
        for(;i<old1.length && i<new1.length;i++){
            String old = old1[i];
            String new11 = new1[i];
            try{
                // A non-numeric part throws here, is logged and counts as equal, so comparison
                // moves on. "1.a.3" against "1.b.2" compares 3 with 2 and gives true.
                Integer oldV = Integer.valueOf(old);
                Integer newV = Integer.valueOf(new11);
                if(oldV>newV){
                    compareResult=true;
                    break;
                }else if(oldV<newV){
                    // The break leaves i below the second version's length, so the check after the
                    // loop cannot turn this false into true.
                    break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // i reaches the second version's length only when all of its parts matched. "1.2.1"
        // against "1.2" gives true and equal versions give true, but "1.2" against "1.2.0" stops
        // at i = 2, below 3, and gives false.
        if(i>=new1.length ) {
            compareResult = true;
        }
        return compareResult;
    }

    /**
     * Clears the triggered payloads when one exists and the reference payloads otherwise. No
     * answer is sent.
     */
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

    /**
     * Runs the getCache flow from a newly started plain thread instead of the thread the bridge
     * handler runs on. The answer still goes through the wrapped callback.
     */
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

    /**
     * A triggered payload is returned with fromBackground true and then removed, so the next call
     * falls through to the reference payload. That one is returned with fromBackground false and
     * kept. With neither, the answer is fail without errorCode.
     */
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
                // Debug-only: asks the messenger manager to log its state. No answer is sent.
                ServantManager.getManager().getServant(MsgServants.MESSENGER_MANAGER).logM800Info();
            }
        });
    }

    /**
     * Returns data.isExists for a path under the cache root. A path outside it answers fail, and a
     * missing filePath sends nothing.
     */
    protected void registerIsFileExistsHandler() {
        browserView.registerHandlerForWebView("isFileExists", new MyWVJBHandler() {
            @Override
            public void request(JSONObject jsonObject, final WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("isFileExists: %s", jsonObject.toString());
                try {
                    final String filePath = jsonObject.getString("filePath");
                    final Pair<JSONObject, JSONObject> resp = buildResponse(true, null, true);
                    final JSONObject data = resp.second;
                    // The path is joined onto the cache root and checked below, so ".." cannot
                    // reach outside it.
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
                // The source is the raw menu control JSON cached under KEY_MENU_CONTROL_RAW_JSON;
                // when it is absent the answer is fail.
                String menuControlJson = cache.getStr("KEY_MENU_CONTROL_RAW_JSON");
                if(menuControlJson == null) {
                    callback.callback("{\"status\": \"fail\"}");
                } else {
                    // No data object is requested, so menuItems goes on the top-level response
                    // next to status.
                    final Pair<JSONObject, JSONObject> resp = buildResponse(true, null, false);
                    JSONObject responseObject = resp.first;
                    JSONObject menuControlObject = null;
                    try {
                        menuControlObject = new JSONObject(menuControlJson);
                        // A cached JSON without a menu array answers fail from the catch.
                        responseObject.put("menuItems", menuControlObject.getJSONArray("menu"));

                        callback.callback(responseObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.callback("{\"status\": \"fail\"}");
                    }
                }
            }
        });
    }

    /**
     * Reads only the stored last location. Unlike the container's getCurrentLocation handler, it
     * requests no update first.
     */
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

    /**
     * Builds {"status":"success","data":{"lat":..,"lng":..}}; for lat 22.3 and lng 114.2 the data
     * object holds those two numbers. A JSON failure returns a bare fail string instead.
     */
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

    /**
     * REPLACE maps to POP_AND_ADD, and any other value, null included, maps to ADD_FRAGMENT.
     */
    private String toFragmentTransactionType(String type) {
        if("REPLACE".equals(type)) {
            return "POP_AND_ADD";
        }
        else{
            return "ADD_FRAGMENT";
        }
    }

    /**
     * Uses ACTION_CALL, which places the call directly instead of showing the dialer and needs the
     * CALL_PHONE permission. Failures answer fail, and success sends nothing.
     */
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

    /**
     * Computes the CRC32 of value with the GenCRC32 use case and answers with data.checkSum. A
     * missing value only logs and sends nothing.
     */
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
                                        // The JSONObject itself is passed to the callback, not its
                                        // string.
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

    /**
     * Sends the page's params back to the fragment that opened this one, then runs the activity's
     * normal back handling.
     */
    public void registerNativeOnBack() {
        browserView.registerHandlerForWebView("nativeOnBack", new MyWVJBHandler() {
            @Override
            public void request(JSONObject jsonObject, final WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("nativeOnBack data: %s", jsonObject);
                // Empty params skip the answer, but the back handling still runs.
                final String params = jsonObject.optString("params");
                if(!TextUtils.isEmpty(params)) {
                    final Answerable answerable = ((BaseWebViewFragment)fragmentView).getStoredAnswerable();
                    Timber.d("Answerable : %s", answerable);
                    if(answerable != null) {
                        final String requestCode = answerable.getRequest().getRequestCode();
                        // Only an answerable opened with request code "1", as used by the
                        // navigation handlers here, receives the params. Other request codes get
                        // no answer.
                        if("1".equals(requestCode)) {
                            Intent intent = new Intent();
                            intent.putExtra("KEY_NATIVE_ON_BACK_PARAMS", params);
                            // The params travel in the answer Intent as KEY_NATIVE_ON_BACK_PARAMS,
                            // with result RESULT_OK.
                            answerable.answerRequest(new BridgeAnswer("RESULT_OK").setData(intent));
                        }
                    }
                }

                ((BaseWebViewFragment)fragmentView).callActivitySuperOnBackPressed();
            }
        });
    }

    private float savedValue = -1.0F;

    /**
     * Opens the share sheet for text, or for a screenshot of the web view when shareScreen is
     * true. No answer is sent to the page on any path.
     */
    public void registerDoShare() {
        ((WVJBBrowserView)browserView).registerHandlerForWebView("doShare", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("doShare: %s", data.toString());

                try {
                    //{"msg":"...","shareScreen":false, "subject":""}
                    String msg = data.optString("msg");

                    String subject = null;
                    // subject stays null when the field is JSON null, and no EXTRA_SUBJECT is
                    // added below.
                    if (data.isNull("subject")) {
                    } else {
                        subject = data.optString("subject");
                    }

                    // getBoolean throws if "shareScreen" is missing or not boolean. The catch
                    // below then only logs, and the page gets no callback at all.
                    boolean shareScreen = data.getBoolean("shareScreen");

                    if (shareScreen) {
                        // The screenshot is taken on the calling thread, before the insert use
                        // case runs.
                        Bitmap bitmap = ((WVJBBrowserView) browserView).captureScreenFromWebView();

                        // The screenshot is stored through a MediaStore insert use case. Its
                        // result data is parsed as the URI handed to the share sheet as
                        // EXTRA_STREAM.
                        new InsertBitmapToMediaStore(baseRepo, jobExecutor, mainThreadScheduler)
                                .setArg1(DateUtils.DATE_SERVER_IN.format(new Date()))
                                .setArg2("Screen Shot")
                                .setObjArg1(new BitmapWrapperImpl(bitmap)).execute(new StubSubscriber<APIResultEntity>() {
                            @Override
                            public void onNext(APIResultEntity apiResultEntity) {
                                super.onNext(apiResultEntity);
                                Timber.d("ShareFileUriStr: %s", apiResultEntity.getData());

                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("image/jpeg");
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(apiResultEntity.getData()));
                                // Starting the chooser can throw, for example when no app accepts
                                // the Intent. It is caught so the bridge call does not crash the
                                // app.
                                try {
                                    fragmentView.startActivity(Intent.createChooser(intent, ""));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                e.printStackTrace();
                            }
                        });
                    } else {
                        // Text sharing puts msg in EXTRA_TEXT and adds the subject only when it is
                        // non-empty.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        if (!TextUtils.isEmpty(subject))
                            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        intent.putExtra(Intent.EXTRA_TEXT, msg);
                        try {
                            fragmentView.startActivity(Intent.createChooser(intent, ""));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Deprecated
    private void startCameraWithFile(int request, File file) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (file != null) {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file://" + file.getAbsolutePath()));
        }

        ((BaseWebViewFragment)fragmentView).startActivityForResult(cameraIntent, request);
    }

    /**
     * With a null uri no EXTRA_OUTPUT is set, and the camera app chooses where the full image
     * goes.
     */
    private void startCameraWithUri(int request, Uri uri) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (uri != null) {
            Timber.d("Image uri: %s", uri);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }

        ((BaseWebViewFragment)fragmentView).startActivityForResult(cameraIntent, request);
    }

    /**
     * Opens a content picker limited to images. The result comes back under the given request
     * code.
     */
    private void startImagePicker(int request) {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("image/*");
        ((BaseWebViewFragment)fragmentView).startActivityForResult(pickIntent, request);
    }

    /**
     * Registers "takePhoto". The CAMERA permission is checked first with request code 45. The
     * file-path variants are always used here (encodeOrFilePath false), so the request codes are 2
     * or 4.
     */
    protected void registerTakePhotoHandler() {
        ((WVJBBrowserView)browserView).registerHandlerForWebView("takePhoto", new MyWVJBHandler() {
            @Override
            public void request(final JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("takePhoto: %s", data);
                // Permission request code 45 is the same one the container's takePhoto handler
                // uses.
                fragmentView.checkAndRequestPermission(45, new String[]{Manifest.permission.CAMERA}, new Action03<Integer, String[], int[]>() {
                    @Override
                    public void call(Integer requestCode, String[] permissions, int[] grantResults) {
                        if(TNGPermissionMgr.isAllGranted(grantResults)) {
                            try {
                                // A missing "openCamera" throws, and the catch below only logs, so
                                // the page gets no callback.
                                boolean openCamera = data.getBoolean("openCamera");
                                // Only values above 0 crop. Negative values behave like 0, and any
                                // value other than 1 above 0 maps to TYPE_OF_CROP 3.
                                int chopType = 0; //0 meaning no crop, 1 meaning circle, other meaning square
                                if(data.has("chopType")) {
                                    chopType = data.getInt("chopType");
                                }
                                if (openCamera) {
                                    handleTakePhoto(data, callback, false, chopType);
                                }else {
                                    //From album
                                    handleSelectFromAlbum(data, callback, false, chopType);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else if(TNGPermissionMgr.isPermissionDeniedPermanently(activity, permissions)) {
                            // Both denial branches answer E0002 as a string.
                            callback.callback(buildResponse(false, "E0002", false).first.toString());
                        }else {
                            callback.callback(buildResponse(false, "E0002", false).first.toString());
                        }
                    }
                });
            }
        });
    }

    /**
     * Registers the result listener before the picker is launched. encodeOrFilePath true uses code
     * 3 and returns Base64. False uses code 4 and returns a file path, with an optional crop.
     */
    public void handleSelectFromAlbum(final JSONObject data, final WVJBWebView.WVJBResponseCallback callback, final boolean encodeOrFilePath, final int chopType) {
        ((BaseWebViewFragment) fragmentView).registerActivityResultListener(new ActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                // Starts false so that results for other request codes pass on to other listeners.
                boolean consumed = false;

                Timber.d("onActivityResult for Select From Album requestCode: %s resultCode: %s imageFile: %s",
                        requestCode,
                        resultCode,
                        data != null ? data.getData() : null);
                Tools.logIntentBundle(data);

                // This listener accepts both album codes, whichever one was started.
                if (4 == requestCode
                        || 3 == requestCode) {
                    consumed = true;
                    Timber.d("RequestIds.SELECT_PHOTO_FROM_ALBUM_FILE_PATH == requestCode " +
                            "|| RequestIds.SELECT_PHOTO_FROM_ALBUM_FILE_TO_BASE64 == requestCode");

                    // A cancelled or failed pick still reports nulls to the page.
                    if (Activity.RESULT_OK != resultCode) {
                        callWebViewReturnFile(null, null);
                    } else if (null != data) {

                        // The branch follows the captured flag, not the incoming request code.
                        if(encodeOrFilePath) {
                            Uri uri = data.getData();
                            // The picker's content URI is re-parsed into the domain Uri type and
                            // read into Base64 on the job executor.
                            new UriToBase64(baseRepo, jobExecutor, mainThreadScheduler).setObjArg1(com.domain.sinodynamic.tng.consumer.net.http.block.Uri.parse(uri.toString()))
                                            .execute(new DefaultSubscriber<APIResultEntity>() {
                                                @Override
                                                public void onStart(UIConfig uiConfig) {
                                                }

                                                @Override
                                                public void onNext(APIResultEntity resultEntity) {
                                                    super.onNext(resultEntity);
                                                    Timber.d("UriToBase64 onNext data: %s", resultEntity.getData() != null ? resultEntity.getData().substring(0, 100) : null);
                                                    // The Base64 text is passed as content only, so
                                                    // constructResponseForReturnFile puts it under
                                                    // "data".
                                                    callWebViewReturnFile(null, resultEntity.getData());
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                    super.onError(e);
                                                    Timber.d("onError e: %s", e);
                                                    // A read failure reports nulls, which the page
                                                    // receives as fail.
                                                    callWebViewReturnFile(null, null);
                                                }
                                            });
                        } else {
                            // CROP IMAGE
                            if (chopType > 0) {
                                ((BaseWebViewFragment) fragmentView).registerActivityResultListener(new ActivityResultListener() {
                                    @Override
                                    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                                        boolean consumed = false;

                                        Tools.logIntentBundle(data);
                                        Timber.d("onActivityResult For Cropped Image from selected album requestCode: %s resultCode: %s data: %s",
                                                requestCode, resultCode, data);

                                        // Only the album crop result (code 6) is handled. Other
                                        // codes pass through unconsumed.
                                        if (6 == requestCode) {
                                            consumed = true;
                                            if (Activity.RESULT_OK == resultCode && null != data.getData()) {
                                                Uri uri = data.getData();

                                                // Uses only the path part of the returned URI as a
                                                // local file path.
                                                String croppedFilePath = new File(uri.getPath()).getAbsolutePath();

                                                Timber.d("croppedFilePath %s", croppedFilePath);

                                                // The path is returned under "path" by
                                                // constructResponseForReturnFile.
                                                callWebViewReturnFile(croppedFilePath, null);
                                            } else {
                                                callWebViewReturnFile(null, null);
                                            }
                                        }
                                        return consumed;
                                    }

                                    @Override
                                    public boolean removeOnDoneSomething() {
                                        return true;
                                    }
                                });

                                // The crop screen receives the picked content URI under
                                // KEY_FILE_PATH and the crop type under TYPE_OF_CROP. Its result
                                // arrives as code 6 at the listener registered above.
                                Bundle cropBundle = new Bundle();
                                Uri uri = data.getData();
                                // chopType 1 gives crop type 1. Every other positive value gives
                                // 3.
                                cropBundle.putInt("TYPE_OF_CROP", chopType == 1 ? 1 : 3);
                                cropBundle.putParcelable("KEY_FILE_PATH", uri);

                                ((ConciseNavigator) fragmentView.getNavigator()).toCropImageActivity((BaseFragment) fragmentView,
                                        6, cropBundle);
                                Timber.d("toCropImageActivity");
                            }else {
                                // No crop: the picked image is decoded to a bitmap and rewritten
                                // as a JPEG in the permanent cache dir under a date-based name.
                                // That path is returned, not the picker's URI.
                                new UriToBitmapWrapper(baseRepo, jobExecutor, mainThreadScheduler)
                                        .setObjArg1(com.domain.sinodynamic.tng.consumer.net.http.block.Uri.parse(data.getData().toString()))
                                        .buildUseCaseObservable()
                                        .flatMap(new Func1<APIResultEntity, Observable<APIResultEntity>>() {
                                            @Override
                                            public Observable<APIResultEntity> call(APIResultEntity resultEntity) {
                                                return new BitmapToFilePath(baseRepo, jobExecutor, mainThreadScheduler)
                                                        .setObjArg1(resultEntity.getDataObj())
                                                        .setArg1(new File(PermanentStorage.getInstance().getCacheDir(), PCIBitmapUtils.makeDateJEPGFileName()).getAbsolutePath())
                                                        .buildUseCaseObservable();
                                            }
                                        })
                                        .observeOn(mainThreadScheduler.getScheduler())
                                        .subscribe(new StubSubscriber<APIResultEntity>() {
                                            // Runs on the main scheduler because of the observeOn
                                            // above, so callWebViewReturnFile is called on the
                                            // main thread.
                                            @Override
                                            public void onNext(APIResultEntity resultEntity) {
                                                String croppedImageFilePath = resultEntity.getData();
                                                Timber.d("croppedImageFilePath");
                                                callWebViewReturnFile(croppedImageFilePath, null);
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                e.printStackTrace();
                                                // Any decode or write error reports nulls, which the
                                                // page receives as fail.
                                                callWebViewReturnFile(null, null);
                                            }
                                        });
                            }
                        }
                    } else {
                        Timber.d("Intent is not available");
                        // A RESULT_OK without an Intent also reports nulls.
                        callWebViewReturnFile(null, null);
                    }
                }

                // Returns true for codes 3 and 4 whatever their outcome.
                return consumed;
            }

            @Override
            public boolean removeOnDoneSomething() {
                return true;
            }
        });
        // The picker starts only after the listener is registered, so the result cannot arrive
        // before something is listening.
        startImagePicker(encodeOrFilePath ? 3 : 4);
    }

    /**
     * Camera counterpart of handleSelectFromAlbum. Code 1 returns Base64, code 2 a file path, and
     * code 5 is the follow-up crop. The photo is always read from pendingUri.
     */
    public void handleTakePhoto(final JSONObject data, final WVJBWebView.WVJBResponseCallback callback, final boolean encodeOrFilePath, final int chopType) {

        ((BaseWebViewFragment)this.fragmentView).registerActivityResultListener(new ActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                boolean consumed = false;
                Timber.d("onActivityResult for TAKE_PHOTO requestCode: %s resultCode: %s ",
                        requestCode,
                        resultCode);
                Tools.logIntentBundle(data);

                // Both camera codes are handled here. Which flow runs follows encodeOrFilePath,
                // not the code received.
                if (1 == requestCode
                        || 2 == requestCode) {
                    consumed = true;
                    Timber.d("RequestIds.TAKE_PHOTO_ENCODE_FILE_TO_BASE_64 == requestCode " +
                            "|| RequestIds.TAKE_PHOTO_ENCODE_RETURN_FILE_PATH == requestCode");

                    // A cancel reports nulls but keeps consumed true.
                    if (Activity.RESULT_OK != resultCode) {
                        callWebViewReturnFile(null, null);
                    } else if (encodeOrFilePath) {

                        // Reads pendingUri rather than the result Intent. With EXTRA_OUTPUT set,
                        // the camera writes the image to that URI, and the returned Intent may
                        // carry no data.
                        new UriToBase64(baseRepo, jobExecutor, mainThreadScheduler).setObjArg1(com.domain.sinodynamic.tng.consumer.net.http.block.Uri.parse(pendingUri.toString()))
                                .execute(new DefaultSubscriber<APIResultEntity>() {
                                    @Override
                                    public void onStart(UIConfig uiConfig) {
                                    }

                                    @Override
                                    public void onNext(APIResultEntity resultEntity) {
                                        super.onNext(resultEntity);
                                        Timber.d("UriToBase64 onNext data: %s", resultEntity.getData() != null ? resultEntity.getData().substring(0, 100) : null);
                                        // The Base64 text goes to the page under "data".
                                        callWebViewReturnFile(null, resultEntity.getData());
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        super.onError(e);
                                        Timber.d("onError e: %s", e);
                                        callWebViewReturnFile(null, null);
                                    }
                                });
                    } else {
                        // CROP PHOTO
                        if(chopType > 0 ) {
                            ((BaseWebViewFragment) fragmentView).registerActivityResultListener(new ActivityResultListener() {
                                @Override
                                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                                    boolean consumed = false;

                                    Tools.logIntentBundle(data);
                                    Timber.d("onActivityResult for TAKE_PHOTO_CROP_PHOTO requestCode: %s resultCode: %s ",
                                            requestCode,
                                            resultCode);

                                    // Only the camera crop result (code 5) is handled here.
                                    if (5 == requestCode) {
                                        consumed = true;
                                        if (Activity.RESULT_OK == resultCode && null != data.getData()) {
                                            Uri uri = data.getData();

                                            String croppedFilePath = new File(uri.getPath()).getAbsolutePath();

                                            Timber.d("croppedFilePath %s", croppedFilePath);

                                            // The cropped file's path goes back under "path".
                                            callWebViewReturnFile(croppedFilePath, null);
                                        } else {
                                            callWebViewReturnFile(null, null);
                                        }
                                    }
                                    return consumed;
                                }

                                @Override
                                public boolean removeOnDoneSomething() {
                                    return true;
                                }
                            });

                            // chopType 1 gives crop type 1 and any other positive value gives 3,
                            // as in the album flow.
                            Bundle cropBundle = new Bundle();
                            cropBundle.putInt("TYPE_OF_CROP", chopType == 1 ? 1 : 3);
                            // The crop screen gets the MediaStore URI the camera wrote to.
                            cropBundle.putParcelable("KEY_FILE_PATH", pendingUri);

                            ((ConciseNavigator) fragmentView.getNavigator()).toCropImageActivity((BaseFragment) fragmentView,
                                    5, cropBundle);
                        } else {
                            // No crop: the captured image is re-encoded to a JPEG file in the
                            // permanent cache dir, and that file's path goes to the page.
                            new UriToBitmapWrapper(baseRepo, jobExecutor, mainThreadScheduler)
                                    .setObjArg1(com.domain.sinodynamic.tng.consumer.net.http.block.Uri.parse(pendingUri.toString()))
                                    .buildUseCaseObservable()
                                    .flatMap(new Func1<APIResultEntity, Observable<APIResultEntity>>() {
                                        @Override
                                        public Observable<APIResultEntity> call(APIResultEntity apiResultEntity) {
                                            return new BitmapToFilePath(baseRepo, jobExecutor, mainThreadScheduler)
                                                    .setObjArg1(apiResultEntity.getDataObj())
                                                    .setArg1(new File(PermanentStorage.getInstance().getCacheDir(),
                                                            PCIBitmapUtils.makeDateJEPGFileName()).getAbsolutePath())
                                                    .buildUseCaseObservable();
                                        }
                                    })
                                    .observeOn(mainThreadScheduler.getScheduler())
                                    .subscribe(new StubSubscriber<APIResultEntity>() {
                                        @Override
                                        public void onNext(APIResultEntity resultEntity) {
                                            String croppedImageFilePath = resultEntity.getData();
                                            Timber.d("croppedImageFilePath");
                                            // The path of the JPEG written to the cache dir goes
                                            // back under "path".
                                            callWebViewReturnFile(croppedImageFilePath, null);
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            e.printStackTrace();
                                            callWebViewReturnFile(null, null);
                                        }
                                    });
                        }
                    }
                } else {
                    // Results for other request codes are left unconsumed for other listeners.
                    Timber.d("RequestIds.TAKE_PHOTO_ENCODE_FILE_TO_BASE_64 != requestCode");
                }

                return consumed;
            }

            @Override
            public boolean removeOnDoneSomething() {
                return true;
            }
        });

        try {
            // pendingUri must be set before the camera starts, because the listener above reads it
            // when the result comes back. If making the URI or starting the camera throws, the
            // page gets nulls at once.
            pendingUri = AndroidMediaStoreUtils.makeImageUriInMediaStore(activity.getContentResolver());
            // Code 1 is the Base64 flow and code 2 the file-path flow; the listener above reads
            // both.
            startCameraWithUri(encodeOrFilePath ? 1 : 2, pendingUri);
        } catch (Exception e) {
            e.printStackTrace();
            callWebViewReturnFile(null, null);
        }
    }


    /**
     * Lists chat rooms for the page. Rooms whose id contains a fixed marker are skipped, and each
     * remaining room becomes one object holding the unread count, the other participant's number
     * and the latest message fields. Rooms without a last message or another participant are
     * dropped, and the list goes back as data.chatRooms.
     */
    protected void registerChatRoomListHandler() {
        ((WVJBBrowserView) this.browserView).registerHandlerForWebView("getChatRoomList", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, final WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("getChatRoomList: %s", data.toString());

                final VerySimpleMessenger messenger = ServantManager.getManager().getServant(MsgServants.VERY_SIMPLE_MESSENGER);

                // Room data is processed on the job executor; the answer is moved to the main
                // looper in onNext.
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
                                // Rooms whose id contains this fixed marker are left out of the
                                // list.
                                if (roomID.contains("TnG@sino")) {
                                    result = false;
                                }
                                return result;
                            }
                        })
                        .flatMap(new Func1<IMChatRoom, Observable<JSONObject>>() {
                            @Override
                            public Observable<JSONObject> call(final IMChatRoom imChatRoom) {
                                // Three sources are merged into one list of key and value pairs:
                                // the unread count, the other participants' numbers and the latest
                                // message's fields. mergeWith does not fix their order, so when a
                                // key repeats, the pair put last wins.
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
                                                        // The signed-in user's own JID is filtered out,
                                                        // leaving the other side of the conversation.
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
                                                        // Five fields come from the latest message: the text
                                                        // for text messages (toString for others), the time
                                                        // in the server date format, the sender id, SENT for
                                                        // outgoing or an empty status for incoming, and the
                                                        // content type in upper case.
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
                                // Rooms without a last message or another participant are dropped,
                                // so empty conversations never reach the page.
                                return !jsonObject.isNull("lastMsg") && !jsonObject.isNull("tngNumber");
                            }
                        })
                        .toList()
                        .map(new Func1<List<JSONObject>, JSONObject>() {
                            @Override
                            public JSONObject call(List<JSONObject> jsonObjects) {
                                // The rooms go into data.chatRooms of a standard success response,
                                // in the order they reached toList.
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

                                // onNext posts the answer to the main looper, while onError
                                // answers on whatever thread the error arrives.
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

    /**
     * Removes the chat history for the number sent in tngNumber. The answer is success only when
     * the removal emits true.
     */
    private void registerRemoveChatRoomHandler() {
        ((WVJBBrowserView) this.browserView).registerHandlerForWebView("removeChatRoom", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, final WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("removeChatRoom data: %s", data);

                final VerySimpleMessenger messenger = ServantManager.getManager().getServant(MsgServants.VERY_SIMPLE_MESSENGER);

                try {
                    // A missing tngNumber throws before subscribing, and the outer catch answers
                    // fail.
                    messenger.removeChatHistoryByTngId(data.getString("tngNumber")).subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean removed) {
                            callback.callback(removed ? "{\"status\": \"success\"}" : "{\"status\": \"fail\"}");
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable e) {
                            e.printStackTrace();
                            callback.callback("{\"status\": \"fail\"}");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.callback("{\"status\": \"fail\"}");
                }
            }
        });
    }

    /**
     * Passes the page's screen name to the activity's screen tracking call. Errors only log, and
     * no answer is sent.
     */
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

    /**
     * Sends category, action, label and an optional numeric value to the activity's event
     * tracking. No answer is sent.
     */
    private void registerEventTrackingHandler() {
        ((WVJBBrowserView) this.browserView).registerHandlerForWebView("eventTrackingGA", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("eventTrackingGA data: %s", data);

                try {
                    String category = data.getString("category");
                    String action = data.getString("action");
                    String label = data.getString("label");
                    // value is null when absent, so the event is sent without a number.
                    Long value = data.optLong("value", null);

                    ((BaseActivity) activity).sendGAEvent(category, action, label, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns group 1 of the first match of bracketedTokenPattern, or null when there is none;
     * "pay_ABC@x" gives "ABC".
     */
    private String extractMarkedPart(String textPart) {
        String key = null;
        Matcher explicitKeyGroupMatch = bracketedTokenPattern.matcher(textPart);
        if (explicitKeyGroupMatch.find()) {
            key = explicitKeyGroupMatch.group(1); // only case with 1 group
        }
        return key;
    }

    /**
     * Starts an integrity check for each request and answers only when its listener reports. The
     * device info is then built on the main looper.
     */
    protected void registerDeviceInfoHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("getDeviceInfo", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, final WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("getDeviceInfo: %s", data.toString());

                // The check result is reported once it is available.
                CheckRoot checkRoot = new CheckRoot(ZygoteBridgedWebViewFragmentPresenter.this.activity, new CheckRoot.CheckRootListener() {
                    @Override
                    public void onResult(final Boolean ctsProfileMatch, final Boolean basicIntegrity, Boolean suRootCheck) {
                        // The answer is built and sent on the main looper, whatever thread
                        // reported the check.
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

    /**
     * Answers {"status":"success","data":{...}} with device and app identifiers, the local root
     * check and the two integrity flags.
     */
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
            // Both flags are inverted strings: "1" only when the check returned false, and "0" for
            // true or null. ctsProfileMatch false gives "1", and null gives "0".
            jsonObj.put("cts_profile_match", ctsProfileMatch != null && !ctsProfileMatch ? "1" : "0");
            jsonObj.put("basic_integrity", basicIntegrity != null && !basicIntegrity ? "1" : "0");

            callback.callback(jsonObjAll.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            callback.callback("{\"status\": \"fail\"}");
        }
    }

    /**
     * Reports the activity's uncommitted URI, if any, and whether the user needs to log in. The
     * status is success only when a URI exists, but data.uri and data.needLogin are put either
     * way.
     */
    protected void registerUrlSchemeHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("getURLScheme", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("getURLScheme");

                // The activity must implement UncommittedUriHolder, or this cast throws.
                UncommittedUriHolder uriOwner = (UncommittedUriHolder) activity;
                // needLogin is true when the web store reports that the consumer cache has not
                // been set.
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

    /**
     * Opens url with ACTION_VIEW in whatever app handles it. No answer is sent.
     */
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

    /**
     * Like openBrowser, but answers: success once startActivity returns, and fail when anything
     * throws, such as no app handling the URL.
     */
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

    /**
     * Answers data.app_version with the build's version name.
     */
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

    /**
     * Clears the token on every call. Without cleanUserData the activity restarts at once. With
     * it, chat history, the messenger connection, IM files and the user cache are removed first.
     * No answer is sent to the page.
     */
    protected void registerLogoutHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("logout", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, final WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("logout: %s", data.toString());

                // cleanUserData defaults to false, so a bare logout keeps user data.
                final boolean cleanUserData = data.optBoolean("cleanUserData", false);
                // The token and its native wrapper are removed before either branch.
                cache.clearToken();
                cache.removeObj(ObjKeys.KEY_TOKEN_NATIVE_STR_WRAPPER);

                if (!cleanUserData) {
                    ((Restartable) activity).restart();
                    return ;
                }

                final VerySimpleMessenger messenger = ServantManager.getManager().getServant(MsgServants.VERY_SIMPLE_MESSENGER);
                final MessengerManager messengerManager = ServantManager.getManager().getServant(MsgServants.MESSENGER_MANAGER);

                // Each chat room's history is removed on the job executor before the messenger
                // disconnects.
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
                                // Disconnecting comes after every room is handled, and the
                                // listener runs whether or not the disconnect succeeded.
                                messengerManager.disconnectForM800Observable(new ResultListener<Void>() {
                                    @Override
                                    public void onResult(boolean isSuccess, Void error) {

                                        // The IM media and cache directories are deleted only when
                                        // they exist.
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
                                                // A failed user-cache cleaning is replaced by a
                                                // successful result, so onCompleted still restarts
                                                // the activity.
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

    /**
     * Runs the user-cache cleaning use case with the page's request and answers through the
     * wrapped callback.
     */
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

    /**
     * Stores the page's cache entries through the save-cache use case, answering through the
     * wrapped callback.
     */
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

    /**
     * Reads cache entries for the page, with the same wiring as setCache.
     */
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

    /**
     * Runs the encrypt use case on the page's data, answering through the wrapped callback.
     */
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


    /**
     * Runs the cache cleaning use case, with the same wiring as the other cache handlers.
     */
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

    /**
     * Builds {"caches":[{"key":key,"value":value}]}, the request shape setCache takes from the
     * page, and saves it through the same use case without a bridge callback.
     */
    private void saveWebCache(String key, String value) {
        Timber.d("saveWebCache key: %s value: %s", key, value);
        JSONObject jsonObject = new JSONObject();
        JSONArray caches = new JSONArray();
        try {
            jsonObject.put("caches", caches);
            JSONObject item = new JSONObject();
            item.put("key", key);
            item.put("value", value);
            caches.put(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new HandleJSCallSaveCache(baseRepo, jobExecutor, mainThreadScheduler)
                .setDataJsonObject(jsonObject)
                .executeWithAutoJSBridgeCallback(createGoldenSubscriber());
    }

    /**
     * Runs HandleJSCallAPIRequest on a fresh repository with arg1 "externalAPIRequest". The file
     * variant below differs only in that argument.
     */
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

    /**
     * Same as externalAPIRequest except that arg1 is "externalFileRequest".
     */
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

    /**
     * Forwards the page's API call through HandleJSCallAPIRequest. Login paths are refused, a
     * missing API domain restarts the activity, and a wallet response may also start a module zip
     * version check.
     */
    protected void registerApiRequestHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("APIRequest", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, final WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("APIRequest: %s", data.toString());
                // Set before any checks, so even a refused request counts for callOnNetworkChange.
                apiRequested = true;
                try {
                    String path = data.getString("api");
                    // Any path containing consumer/login answers E0002 without a network call.
                    if (path != null && path.contains("consumer/login")) {
                        callback.callback(buildResponse(false, "E0002", false).first);
                        return;
                    }
                    // An empty API domain from native code restarts the activity and sends no
                    // answer.
                    String apiDomain = MyNDK.getApiDomain();
                    if (TextUtils.isEmpty(apiDomain)) {
                        ((Restartable)activity).restart();
                        return;
                    }

                    // Default the token key when the page leaves it out
                    if (TextUtils.isEmpty(data.optString("consumerTokenKey"))) {
                        data.put("consumerTokenKey", "token");
                    }
                    // Built on the setting repository rather than on baseRepo.
                    new HandleJSCallAPIRequest(TNGSettingFactory.getInstance().generate(TNGSettingFactory.TNGSettingMode.NORMAL), jobExecutor, mainThreadScheduler)
                            .setDataJsonObject(data)
                            .setWVJBResponseCallback(new CallbackWrapperInMainThreadImpl(callback))
                            .executeWithAutoJSBridgeCallback(new GoldenAPISessionSubscriber() {
                                @Override
                                public void onStart(UIConfig config) {

                                }

                                @Override
                                public void onNext(APIResultEntity result) {
                                    // The api tag tells which endpoint this result came from.
                                    Timber.d("APIRequest Path: %s", result.getTag("api"));

                                    // The wallet response carries the module zips version; fetch new zips when it is newer
                                    if (result.getTag("api").equalsIgnoreCase("/consumer/wallet") ) {
                                        try {
                                            JSONObject responseRoot = new JSONObject(result.getData());
                                            // The wallet's response is a JSON string nested inside
                                            // data.response, so it is parsed a second time below.
                                            final String responseStr = responseRoot.getJSONObject("data").getString("response");
                                            String responseStrUnescaped = responseStr.replaceAll("//", "");
                                            final String moduleZipsVersion = new JSONObject(responseStrUnescaped).
                                                    optString("moduleZipsVersion");

                                            // An absent moduleZipsVersion skips the version check.
                                            if (!moduleZipsVersion.isEmpty()) {
                                                // Compares with the stored MODULE_ZIP_VERSION. With
                                                // 5 stored and "6" in the response, GetVersion
                                                // starts with the cached module zips URL.
                                                if (baseRepo.getVersionMgr().needUpdate("MODULE_ZIP_VERSION", Integer.valueOf(moduleZipsVersion))) {
                                                    SystemVersionResponseRetry systemVersionResponseRetry= baseRepo.getCache().getObj(ObjKeys.KEY_SYSTEM_VERSION_RESPONSE_RETRY);
                                                    GetVersion getVersion = new GetVersion(TNGSettingFactory.getInstance().generate(TNGSettingFactory.TNGSettingMode.NORMAL), JobExecutorFactory.getFactory().generate(JobExecutorFactory.JobExecutorMode.NORMAL), backgroundThreadScheduler);
                                                    getVersion.setVersionUrl(systemVersionResponseRetry.moduleZipsURL);
                                                    getVersion.execute(new GoldenAPISessionSubscriber() {
                                                        @Override
                                                        public void onNext(APIResultEntity result) {
                                                            // The stored version becomes the response's value
                                                            // only after GetVersion emits. A failed fetch leaves
                                                            // 5 stored, so the next wallet response starts the
                                                            // fetch again.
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
                                            // A missing data or response field only logs, and the
                                            // result is still passed on.
                                            Timber.d("Version not found in consumer wallet");
                                        }
                                    }
                                    // super.onNext runs for every result, after the wallet check.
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

    /**
     * Downloads and unzips what the page requests. Offline answers E0001 at once,
     * NoSuchKeyException answers E0004, and every other ending goes through dispatchDownloadResult
     * with the last result seen.
     */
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
                            // Holds the last emitted result so that completion or an error can
                            // judge it.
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
                                // Other errors still dispatch the last result, which may be null
                                // or a success emitted before the error.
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

    /**
     * Success needs a result marked as process success plus the parsed request data. The page then
     * gets success and a DownloadComplete carrying the download link, or the version key when
     * there is no link. Any other case sends fail and DownloadComplete(null, false).
     */
    private void dispatchDownloadResult(APIResultEntity result, HandleJSCallDownloadAndUnzip.ParsedForDownloadAndUnzip parsedForDownloadAndUnzip, WVJBWebView.WVJBResponseCallback callback) {
        if (result != null && result.isProcessSuccess()) {
            // Missing parsed data despite a successful result is treated as a failure.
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

    /**
     * Opens the system settings screen, with no answer to the page.
     */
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

    /**
     * Navigates to the root of the navigator, with no answer to the page.
     */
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

    /**
     * Picks the target in this order: a classic external URL to the external browser, any other
     * external URL to a web fragment, a path to a web fragment, then a menu control. With none of
     * these the answer is E0002.
     */
    protected void registerNavigateHandler() {

        ((WVJBBrowserView) browserView).registerHandlerForWebView("navigate", new MyWVJBHandler() {

            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("navigate: %s", data.toString());
                try {
                    String menuKey = data.optString("menuKey");
                    // A JSON null path is kept as null, so the path branch below is skipped.
                    String path = data.isNull("path") ? null : data.optString("path");
                    String pathParams = data.optString("params");
                    // type is the only required field; a missing one answers E0002 through the
                    // last catch.
                    String type = data.getString("type");
                    String externalUrl = data.isNull("externalUrl") ? null : data.optString("externalUrl");
                    Integer transition = data.optInt("transition");
                    Integer transitionBack = data.isNull("transitionBack") ? -1 : data.optInt("transitionBack");
                    // classic defaults to false.
                    Boolean isClassicSpecified = data.optBoolean("classic", false);
                    // Without an explicit back transition, derive it from the forward one
                    if (transitionBack == -1) {
                        transitionBack = mapTransitionFlag(transition);
                    }

                    // Stored for openFragment to pass on as the menu key.
                    currentUrl = menuKey;

                    // Look up for a MenuControl object, if found navigates as configured
                    MenuControl menuControl = getMenuControl(menuKey);
                    Timber.d("navigate menuKey: %s path: %s params: %s type: %s transition: %s transitionBack: %s menuControl: %s external url: %s", menuKey, path, pathParams, type, transition, transitionBack, menuControl, externalUrl);
                    // A classic external URL opens in the external browser
                    if (!TextUtils.isEmpty(externalUrl) && isClassicSpecified) {
                        openExternalBrowser(externalUrl, pathParams, transition, transitionBack, type);
                        // Any other external URL opens in a web view fragment
                    } else if (!TextUtils.isEmpty(externalUrl)) {
                        // An external URL opens without query params; params reach only the
                        // external browser branch above.
                        openFragment(externalUrl, null, type, transition, transitionBack, true, isClassicSpecified);
                    } else if (!TextUtils.isEmpty(path)) {
                        // Both fragment branches pass true, so openFragment opens through
                        // toVersatile.
                        openFragment(path, pathParams, type, transition, transitionBack, true, isClassicSpecified);
                    } else if (menuControl != null) {

                        // Here a menu control is the last choice, after path, unlike in
                        // navigateToScannerView.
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
                    // Any other exception, including a path outside the cache root rejected by
                    // openFragment, answers E0002.
                    callback.callback(buildResponse(false, "E0002", false).first.toString());
                }
            }
        });
    }

    /**
     * Opens externalUrl in the external browser screen, sending params as the post parameter and
     * both transitions through the arguments.
     */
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

    /**
     * A disabled menu control answers E0002, and an enabled one has its dependencies checked.
     */
    private void navigateToMenuControl(MenuControl menuControl, String params, String type, Integer transition, Integer transitionBack, WVJBWebView.WVJBResponseCallback callback, boolean addToBackStack) {

        //If menuControl is not enable
        if (!menuControl.isEnable()) {
            respondMenuControlError(menuControl, callback);
            return;
        }
        navigateIfDependenciesMet(menuControl, params, type, transition, transitionBack, callback, addToBackStack);

    }

    private void navigateIfDependenciesMet(MenuControl menuControl, String params, String type, Integer transition, Integer transitionBack, WVJBWebView.WVJBResponseCallback callback, boolean addToBackStack) {
        // Remote index pages are assumed to exist. A local index path must exist under the cache
        // root.
        boolean isIndexPageExists = true;
        if (!menuControl.getIndexPath().startsWith("http"))
             isIndexPageExists = new File(cache.getRootFolder(), menuControl.getIndexPath()).exists();

        // The version dependencies must be met and the index file present before the page opens.
        if (MenuControlHelper.isAllVersionDependenciesMet(menuControl, TNGVersionMgr.getMgr()) && isIndexPageExists) {
            Timber.d("All Dependencies are satisfied for this menuControl: %s" , menuControl);

            openFragment(menuControl.getIndexPath(), params, type, transition, transitionBack, addToBackStack, false);

        } else {
            Timber.d("!MenuControlHelper.isVersionDependenciesMet(menuControl.getMenuKey() :%s" , menuControl.getMenuKey());
            // The page gets E0003 at once. The dependency download results arrive later as
            // DownloadComplete events, not through this callback.
            callback.callback(buildResponse(false, "E0003", false).first.toString());

            // Only the dependencies eligible for a forced update are fetched.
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

                                    // Only a successful DOWNLOAD_FILE_UPDATE_VERSION or
                                    // DOWNLOAD_UNZIP_UPDATE_VERSION result counts. Anything else
                                    // dispatches a failed DownloadComplete.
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


    /**
     * Opens a web fragment for uuid, which is a URL or a path relative to the cache root.
     * queryString is appended, and the menu key comes from currentUrl. isCustom picks toVersatile
     * over toScanThingsFragment.
     */
    private void openFragment(String uuid, String queryString, String transitionType, Integer transitionFlag, Integer transitionFlagBack, boolean isCustom, boolean isParallel) {
        String action = "REPLACE".equals(transitionType) ? "POP_AND_ADD" : "ADD_FRAGMENT";
        ConciseNavigator conciseNavigator = (ConciseNavigator) ((BaseWebViewFragment)fragmentView).getNavigator();
        Bundle args = new Bundle();

        // if remote file, keep the uuid as is (as URL).
        if (!uuid.startsWith("http")) {
            // Relative paths are resolved under the cache root. One that escapes it throws
            // IllegalArgumentException, which the calling handlers answer with E0002.
            File localFile = new File(cache.getRootFolder(), uuid);
            if (!isInsideCacheRoot(localFile)) {
                throw new IllegalArgumentException("Path outside cache root: " + localFile);
            }
            uuid = localFile.getAbsolutePath();
        }
        // querystring from web
        if (!TextUtils.isEmpty(queryString)) {
            Uri.Builder builder = Uri.parse(uuid).buildUpon();
            // The "xx?" prefix lets Uri parse the raw query string into names and values. Each
            // name is appended once with its first value, decoded and re-encoded, so "a=1&b=2&a=3"
            // adds a=1 and b=2.
            Uri queryUri = Uri.parse("xx?" + queryString);
            for (String param : queryUri.getQueryParameterNames()) {
                builder.appendQueryParameter(param, queryUri.getQueryParameter(param));
            }
            // For /root/m/index.html and "x=1&y=2", uuid becomes /root/m/index.html?x=1&y=2.
            uuid = builder.build().toString();
        }
        args.putString("KEY_URL_TO_BE_LOADED", uuid);
        args.putString("KEY_CUSTOM_MENU_KEY", currentUrl);
        // Cleared so the menu key reaches only this fragment.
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

    /**
     * The menu control is not read; every disabled control answers E0002.
     */
    private void respondMenuControlError(MenuControl menuControl, WVJBWebView.WVJBResponseCallback callback) {
        JSONObject jsonObject = buildResponse(false, "E0002", false).first;
        callback.callback(jsonObject.toString());
    }

    /**
     * Looks up the menu control map cached under KEY_MENU_CONTROL_MAP. A null key, a missing map
     * or any lookup exception gives null.
     */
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
        // Debug-only handler named test1. It reads the capture framework's hkid file,
        // Base64-encodes it and writes the text to hkid_base64.txt in the consumer dir. No answer
        // is sent.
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
                    // delay is a count of milliseconds. A missing delay only logs.
                    Long delayDuration = data.getLong("delay");

                   final  Observable<String> observable = Observable.just("a");
                    // One item is emitted after the delay, completion is observed on the main
                    // scheduler, and the mock push handling runs then.
                    observable.delay(delayDuration, TimeUnit.MILLISECONDS)
                            .observeOn(MainThreadScheduler.getInstance().getScheduler())
                            .subscribeOn(MainThreadScheduler.getInstance().getScheduler())
                            .subscribe(new StubSubscriber<String>() {
                                @Override
                                public void onCompleted() {
                                    super.onCompleted();
                                    Timber.d("fakeGCMMessageCall call in Observable thread: %s", Thread.currentThread());
                                    // The asset's content becomes the message extra handed to the
                                    // RPC engine.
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
                // Debug-only: pushes a fixed one-field payload into the page's onPushReceived
                // handler.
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

    /**
     * Opens the calendar's new-event screen with the page's fields, answering success on RESULT_OK
     * and E0002 otherwise. The listener for code 11 is registered before the activity starts.
     */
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
                return true;
            }
        });
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        try {
            // title, description and location default to empty strings when null or missing.
            intent.putExtra(CalendarContract.Events.TITLE, data.isNull("title") ? "" : data.getString("title"));
            intent.putExtra(CalendarContract.Events.DESCRIPTION, data.isNull("description") ? "" : data.getString("description"));
            // The calendar reads the times as long milliseconds.
            if (!data.isNull("beginTime")) intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, data.getLong("beginTime"));
            if (!data.isNull("endTime")) intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, data.getLong("endTime"));
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, data.isNull("location") ? "" : data.getString("location"));
            // Every event is created as yearly recurring.
            intent.putExtra(CalendarContract.Events.RRULE, "FREQ=YEARLY");

            intent.putExtra("visibility", false);
            intent.putExtra("hasAlarm", false);
            intent.putExtra("allowedReminders", false);
            // The same key is put twice. Intent extras keep the last value, so hasAlarm ends up as
            // the int 0.
            intent.putExtra("hasAlarm", 0);
        } catch (Exception e) {
            // A JSON error partway still starts the editor with the extras added so far.
            e.printStackTrace();
        }

        ((BaseWebViewFragment) fragmentView).startActivityForResult(intent, 11);
    }

    /**
     * Subscriber whose listener only prints results, used where the answer goes through the
     * callback already wrapped into the use case.
     */
    private DefaultSubscriber<APIResultEntity> createGoldenSubscriber() {

        return new GoldenAPISessionSubscriber() {
            @Override
            public APIResultGenericListener<APIResultEntity> buildAPIGenericListener() {
                return new PrintAPIResultGenericListener<>();
            }
        };
    }

    /**
     * Empty here; registerCommonHandler calls it first.
     */
    protected void setupHandlers() {
    }

    /**
     * call js
     */
    public void callOnMotionShakeDetected() {
        Timber.d("callOnMotionShakeDetected");
        // Tells the page a shake was detected, without any data.
        mBrowserView.callJSHandler("onMotionShakeDetected");
    }

    /**
     * Sends the page whatever setLangFileMap returns for the stored language preference, using
     * "en" when none is stored. A stored "ZH" is lowercased to "zh" first.
     */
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
            // Sends {"code": code} to the page's scanResult handler.
            mBrowserView.callJSHandlerWithData("scanResult", output.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void callJSUpdateLanguage(String json) throws JSONException {
        mBrowserView.callJSHandlerWithData("updateLanguage", json);
    }

    /**
     * Sends {"params": params} to the page's onResume handler.
     */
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
        // The status is formatted straight into the JSON text, so it is expected to be a plain
        // word: success, cancel or fail from takeDocPhoto. The page's reply is ignored.
        String data = String.format("{\"status\": \"%s\"}", imageType);
        mBrowserView.callJSHandlerWithCallback("takeDocPhotoCallback", data, new WVJBWebView
                .WVJBResponseCallback() {
            @Override
            public void callback(Object data) {

            }
        });
    }

    public void callOnOTPReceived(String code) {
        // A null code is formatted as the text null in quotes, so the page receives {"OTP":
        // "null"} when no code was found.
        String data = String.format("{\"OTP\": \"%s\"}", code);
        mBrowserView.callJSHandlerWithCallback("onOTPReceived", data, new WVJBWebView
                .WVJBResponseCallback() {
            @Override
            public void callback(Object data) {

            }
        });

    }

    /**
     * Tells the page a download finished, with status success or fail and the link or key under
     * versionKey. A null event sends fail with versionKey null.
     */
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

    /**
     * Sends openOCRCallback the scan outcome. A null card forces finished to false, so the status
     * is cancel when canceled is true and fail otherwise. A card gives success only when finished
     * is true.
     */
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
                // A month or year of 0 means it was not read, and it becomes "": expiryMonth 7
                // with expiryYear 0 gives "7" and "".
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
            // Null fields are put as JSONObject.NULL so the keys still appear, holding JSON null.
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

    /**
     * Passes the json text to updateBalance unchanged.
     */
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

    /**
     * Tells the page about connectivity. When online after an APIRequest, it also starts the cert
     * info flow if KEY_CONTENT_REAL_INFO is not cached yet; the flow's listener ignores the
     * outcome.
     */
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

    /**
     * Same as callJSActionSafely, but builds the action itself from the payload.
     */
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

    /**
     * Runs the action now when the web view is ready, and otherwise queues it for onWebViewReady.
     */
    public void callJSActionSafely(Action00 action) {
        if (mBrowserView.isWebViewReady()) {
            action.call();
        } else {
            pendingActions.add(action);
        }
    }

    /**
     * Sends {"payload": ..., "fromBackground": ...} to onPushReceived. A payload that is not valid
     * JSON only logs, and nothing is sent.
     */
    private void callOnPushReceivedInWeb(IBaseNotificationPayload message) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("payload", new JSONObject(message.getJsonPayload()));
            // fromBackground is true only when the KEY_IS_TRIGGERED_ACTION tag equals VALUE_TRUE.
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

    /**
     * Both values empty gives {"status": "fail"}. Otherwise one field is sent, and the path wins:
     * ("/c/a.jpg", null) gives {"path":"/c/a.jpg"} and (null, "abc") gives {"data":"abc"}. These
     * success responses carry no status key.
     */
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
        // Logs at most 100 characters of the content and 10 of the response; Math.min keeps
        // shorter strings whole.
        Timber.d("callWebViewReturnFile path: %s fileData: %s response: %s", filePath, fileContent != null ? fileContent.substring(0, Math.min(100, fileContent.length())) : null, response != null ? response.substring(0, Math.min(10, response.length())) : null);
        // Sends the response to the page's returnFile handler; the page's reply is only logged.
        mBrowserView.callJSHandlerWithCallback("returnFile", response, new WVJBWebView
                .WVJBResponseCallback() {
            @Override
            public void callback(Object data) {
                Timber.d("callWebViewReturnFile callback: %s", data);
            }
        });
    }

    /**
     * Builds a failure response with E0001 and data.env: REG for a build whose app name contains
     * "(REG)", otherwise the domain name from native code.
     */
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

    /**
     * Returns the top-level response as first and the data object as second. With buildData true
     * the data object is attached under "data", so filling second fills first. With false, second
     * is detached and changes to it never reach first. buildResponse(false, "E0004", true) gives
     * status fail, errorCode E0004 and an empty data object.
     */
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

    /**
     * Builds an InjectableAPIUseCase for apiName on a fresh repository, with this presenter's job
     * executor and main scheduler.
     */
    protected InjectableAPIUseCase createApiUseCase(String apiName) {
        InjectableAPIUseCase apiUseCase = new InjectableAPIUseCase(BaseRepoFactory.getFactory().generate
                (BaseRepoFactory.AppRepoMode.NORMAL),
                apiName, jobExecutor, mainThreadScheduler);
        return apiUseCase;
    }

    // Maps a transition type from the web side to a navigation transition flag.
    private int mapTransitionFlag(int callType) {
        // The starting value 2 is what 0 and 1 keep. 2 maps to 1, 3 and 4 swap, and any other
        // value, such as 5 or -1, becomes 0.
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
