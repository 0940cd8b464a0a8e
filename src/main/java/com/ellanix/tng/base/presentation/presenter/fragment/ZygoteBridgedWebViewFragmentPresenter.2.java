package com.ellanix.tng.base.presentation.presenter.fragment;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.support.annotation.RequiresApi;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.util.Base64;
import android.view.WindowManager;
import com.data.ellanix.tng.consumer.crypto.FingerPrintHelper;
import com.data.ellanix.tng.consumer.model.SMSObj;
import com.data.ellanix.tng.consumer.source.BaseRepoFactory;
import com.data.ellanix.tng.consumer.util.RefSingleton;
import com.domain.sinodynamic.tng.consumer.function.Action00;
import com.domain.sinodynamic.tng.consumer.interactor.ReadUTF8FileUseCase;
import com.domain.sinodynamic.tng.consumer.interactor.StubSubscriber;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.io.Pair;
import com.domain.sinodynamic.tng.consumer.other.AppBuildConfig;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.gzsll.jsbridge.WVJBWebView;
import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeHandler;
import com.ellanix.tng.base.receiver.SmsReceiver;
import com.ellanix.tng.base.view.WVJBBrowserView;
import com.ellanix.tng.base.view.fragment.BaseWebViewFragment;
import com.ellanix.tng.base.view.fragment.ZygoteBridgedWebViewFragment;
import com.ellanix.tng.base.view.jsbridge.MyWVJBHandler;
import com.ellanix.tng.base.view.jsbridge.WVJBHandlerContainer;

import io.card.payment.CardIOActivity;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import timber.log.Timber;

// Presenter of a bridged web view fragment: registers the JavaScript handlers for screen,
// touch ID, OTP, file and navigation features.
public class ZygoteBridgedWebViewFragmentPresenter<T extends ErrorCodeHandler, B extends BaseWebViewFragment, K extends WVJBBrowserView> extends BaseWebViewFragmentPresenter<T, B, K> {

    /**
     * Lazily captures the shortest text between an underscore and the next '@'; for "a_b_c@d" the
     * first match's group 1 is "b_c".
     */
    private final static Pattern bracketedTokenPattern = Pattern.compile("_(.*?)@");
    private final static String BRIDGE_REQUEST_CODE_SCAN_RESULT_KEY = "BRIDGE_REQUEST_CODE_SCAN_RESULT";
    private static final String FINISH_ACTIVITY_ON_SAVE_KEY = "finishActivityOnSaveCompleted";

    private BaseRepo baseRepo = BaseRepoFactory.getFactory().generate(BaseRepoFactory.AppRepoMode.NORMAL);

    private LinkedList<Action00> pendingActions = new LinkedList<>();

    private ServantManager servantManager = ServantManager.getManager();

    private String currentUrl;

    private boolean apiRequested = false;

    private MediaPlayer mediaPlayer;

    private Uri uri;

    private SmsReceiver smsReceiver;

    public ZygoteBridgedWebViewFragmentPresenter(K browserView, B baseFragmentView, T errorCodeHandler) {
        super(browserView, baseFragmentView, errorCodeHandler);

    }

    /**
     * Held until the fragment comes back on top, then handed to the page once by onBeingTop.
     */
    public void setParamsForOnResume(String params) {
        cachedKey = params;
    }

    public void onBeingTop() {
        Timber.d("onBeingTop");
        callJSActionSafely(new Action00() {
            @Override
            public void call() {
                // The cached params are passed once and then cleared, so a later return to the top
                // without new params resumes with null.
                callOnResume(cachedKey);
                cachedKey = null;
            }
        });
    }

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

    public void registerAllHandler() {
        registerCommonHandler();
        createDownloadFlow();
        registerContainerHandlers();
        // Debug-only handlers are exposed to the page only in debug builds.
        if ((AppBuildConfig.getInstance()).isDEBUG()) {
            registerDebugHandlers();
        }
    }

    public void registerCommonHandler() {

        setupHandlers();
    }

    protected void createDownloadFlow() {

        registerPrimaryHandler();
        registerSecondaryHandler();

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

    protected void registerContainerHandlers() {
        for (WVJBHandlerContainer container : handlerContainers) {
            registerContainer(container);
        }
    }

    protected void registerDebugHandlers() {

        registerLogM800Handler();
        registerPushReceivedHandler();
        registerHkidHandler();
        registerFakeGcmMessageHandler();
        registerBadThreadCallGetCache();
    }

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

    private ZygoteBridgedWebViewFragmentPresenter getTopPresenter() {
        // Falls back to this presenter when the navigator has no top fragment or the lookup or
        // cast throws.
        ZygoteBridgedWebViewFragmentPresenter result = this;
        try {
            ZygoteBridgedWebViewFragment topBaseFragmentForMainFragmentContainer = (ZygoteBridgedWebViewFragment) ((BaseWebViewFragment) (fragmentView)).getNavigator().getTopBaseFragmentForMainFragmentContainer();
            if (null != topBaseFragmentForMainFragmentContainer) {
                result = topBaseFragmentForMainFragmentContainer.getZygoteBridgedWebViewFragmentPresenter();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private FingerPrintHelper fingerPrintHelper;

    private void resetOtpListening() {
        // Clearing the expected text and length makes the SMS listener ignore any message that
        // still arrives.
        stopOtpListening();
        currentMessage = null;
        otpLength = 0;
    }

    private String cachedKey;

    private String currentMessage;

    private int otpLength;

    private void startOtpListening(String matchingMessage, int otpLength) {
        // A fresh receiver is created on every start; stopOtpListening drops the reference
        // afterwards.
        smsReceiver = new SmsReceiver();

        this.currentMessage = matchingMessage;
        this.otpLength = otpLength;

        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // Priority 1000 places this receiver ahead of lower-priority receivers of the ordered SMS
        // broadcast.
        filter.setPriority(1000);
        activity.registerReceiver(smsReceiver, filter);
        smsReceiver.registerSMSListener(smsListener);
    }

    private void stopOtpListening() {
        if (smsReceiver != null) {
            smsReceiver.unregisterSMSListener(smsListener);
            try {
                // Unregistering a receiver that is not registered throws, which is swallowed so
                // stopping is harmless when nothing is listening.
                RefSingleton.getInstance().getApplicationContext().unregisterReceiver(smsReceiver);
            } catch (Exception e) {
                // receiver was not registered
            }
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

            callOnOTPReceived(otp);
        }
    };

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
        Intent biometricSettings = new Intent();
        // "TOUCH_ID" (any case) opens the general settings screen; any other type, including null,
        // opens this app's details page.
        if (type != null && type.equalsIgnoreCase("TOUCH_ID")) {
            biometricSettings = new Intent(Settings.ACTION_SETTINGS);
        } else {
            //deep link to app specific settings
            biometricSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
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

    private void registerScreenBrightnessHandler() {
        final String mHandlerName = "screenBrightness";
        ((WVJBBrowserView) browserView).registerHandlerForWebView(mHandlerName, new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("screenBrightness data: %s", data);
                try {
                    boolean setMaximum = data.getBoolean("setMaximum");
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

    private boolean brightnessOverridden;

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
     * -1 is the window's "no override" brightness value, the starting point before any override is
     * saved.
     */
    private float lastPosition = -1;

    private void registerCheckTouchIdHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("checkTouchIDEnable", new MyWVJBHandler() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("checkTouchIDEnable data: %s", data);
                // The fingerprint API exists only from API 23, so older devices report E0006 like
                // missing hardware.
                if (Build.VERSION.SDK_INT < 23) {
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

    private void registerSetTouchIdHandler() {
        // Below API 23 the same handler name is registered with a stub that always answers E0006.
        if (Build.VERSION.SDK_INT < 23) {
            registerTouchIdUnsupportedHandler();
        } else {
            ((WVJBBrowserView) browserView).registerHandlerForWebView("setTouchIDEnable", new MyWVJBHandler() {
                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                    Timber.d("setTouchIDEnable");
                    if (Build.VERSION.SDK_INT < 23) {
                        callback.callback(buildResponse(false, "E0006", false).first);
                    } else {
                        String type, passcode;
                        try {
                            type = data.getString("type");
                            passcode = data.getString("passcode");

                            fingerPrintHelper = FingerPrintHelper.getInstance();
                            if (!fingerPrintHelper.isFingerprintHardwareAvailable()) {
                                callback.callback(buildResponse(false, "E0006", false).first);
                            } else if (!fingerPrintHelper.isKeyguardSecure() || !fingerPrintHelper.hasEnrolledFingerprint()) {
                                callback.callback(buildResponse(false, "E0007", false).first);
                            } else {
                                final FingerprintManagerCompat.AuthenticationCallback authCallback = new FingerprintManagerCompat.AuthenticationCallback() {
                                    private void releaseAuthCallback() {
                                        // The scan is cancelled at once, but unregistering is
                                        // posted so it runs after this callback has returned.
                                        fingerPrintHelper.cancelFingerPrintScan();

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
                                            String encryptedStr = Base64.encodeToString(encrypted, Base64.URL_SAFE);
                                            // The IV is stored with the ciphertext because
                                            // decrypting later needs both.
                                            String initialVectorInBase64 = Base64.encodeToString(cipher.getIV(), Base64.URL_SAFE);
                                            Timber.d("encrypted: %s iv: %s", encryptedStr, initialVectorInBase64);

                                            callback.callback(buildResponse(true, null, false).first);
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

                                            releaseAuthCallback();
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

                                fingerPrintHelper.registerAuthCallback(authCallback);
                                try {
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

    private void registerValidateTouchIdHandler() {
        ((WVJBBrowserView) browserView).registerHandlerForWebView("validateTouchID", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("validateTouchID data: %s", data);
                if (Build.VERSION.SDK_INT < 23) {
                    callback.callback(buildResponse(false, "E0006", false).first);
                }
            }
        });
    }

}
