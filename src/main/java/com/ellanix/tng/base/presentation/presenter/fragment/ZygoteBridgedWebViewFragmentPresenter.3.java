package com.ellanix.tng.base.presentation.presenter.fragment;

import android.Manifest;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.util.Base64;
import com.data.ellanix.tng.consumer.crypto.FingerPrintHelper;
import com.data.ellanix.tng.consumer.model.db.query.ContentResolverQueryable;
import com.data.ellanix.tng.consumer.net.MyNDK;
import com.data.ellanix.tng.consumer.source.BaseRepoFactory;
import com.data.ellanix.tng.consumer.source.TNGConsumerFactory;
import com.data.ellanix.tng.consumer.source.TNGSettingFactory;
import com.data.ellanix.tng.consumer.util.permission.PermissionResultListener;
import com.data.ellanix.tng.consumer.util.permission.TNGPermissionMgr;
import com.domain.sinodynamic.tng.consumer.interactor.StubSubscriber;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.QueryToJSONObject;
import com.domain.sinodynamic.tng.consumer.interactor.rerevamp.GetCertInfoFlow;
import com.domain.sinodynamic.tng.consumer.interactor.rerevamp.SplashFlow;
import com.domain.sinodynamic.tng.consumer.interfacee.ResultListener;
import com.domain.sinodynamic.tng.consumer.json.JSONArray;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.db.query.BaseProjection;
import com.domain.sinodynamic.tng.consumer.model.db.query.QueryArgs;
import com.domain.sinodynamic.tng.consumer.model.db.query.StringProjection;
import com.domain.sinodynamic.tng.consumer.model.im.event.CallEvent;
import com.domain.sinodynamic.tng.consumer.model.io.Pair;
import com.domain.sinodynamic.tng.consumer.net.http.block.Uri;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.domain.sinodynamic.tng.consumer.util.AES;
import com.domain.sinodynamic.tng.consumer.util.GsonUtil;
import com.domain.sinodynamic.tng.consumer.util.MessageDigest;
import com.domain.sinodynamic.tng.consumer.util.TextUtils;
import com.gzsll.jsbridge.WVJBWebView;
import com.ellanix.tng.base.m800.MsgServants;
import com.ellanix.tng.base.model.web.im.IMFragmentArgument;
import com.ellanix.tng.base.navigation.ConciseNavigator;
import com.ellanix.tng.base.navigation.NavigationCommands;
import com.ellanix.tng.base.navigation.NavigationControl;
import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeHandler;
import com.ellanix.tng.base.view.WVJBBrowserView;
import com.ellanix.tng.base.view.activity.BaseActivity;
import com.ellanix.tng.base.view.bridge.BridgeRequest;
import com.ellanix.tng.base.view.fragment.BaseWebViewFragment;
import com.ellanix.tng.base.view.jsbridge.MyWVJBHandler;
import java.io.UnsupportedEncodingException;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import rx.Subscriber;

import timber.log.Timber;

public class ZygoteBridgedWebViewFragmentPresenter<T extends ErrorCodeHandler, B extends BaseWebViewFragment, K extends WVJBBrowserView> extends BaseWebViewFragmentPresenter<T, B, K> {
    private FingerPrintHelper fingerPrintHelper;
    private BaseRepo baseRepo = BaseRepoFactory.getFactory().generate(BaseRepoFactory.AppRepoMode.NORMAL);
    private ServantManager servantManager = ServantManager.getManager();
    private boolean stateFlag = false;
    private Handler handler = new Handler();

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
                            String type = data.getString("type");
                            fingerPrintHelper = FingerPrintHelper.getInstance();
                            if (!fingerPrintHelper.isFingerprintHardwareAvailable()) {
                                JSONObject result = buildResponse(false, "E0006", false).first;
                                callback.callback(result);
                            } else if (!fingerPrintHelper.isKeyguardSecure() || !fingerPrintHelper.hasEnrolledFingerprint()) {
                                JSONObject result = buildResponse(false, "E0007", false).first;
                                callback.callback(result);
                            } else {
                                String toBeDecrypted = null;
                                String ivStr = null;
                                if ("pin".equalsIgnoreCase(type)) {
                                    toBeDecrypted = cache.getStr("KEY_ENCRYPTED_PIN_FOR_FINGERPRINT_AUTH");
                                    ivStr = cache.getStr("KEY_IV_ENCRYPTED_PIN");
                                } else if ("pwd".equalsIgnoreCase(type)) {
                                    toBeDecrypted = cache.getStr("KEY_ENCRYPTED_PASSWORD_FOR_FINGERPRINT_AUTH");
                                    ivStr = cache.getStr("KEY_IV_ENCRYPTED_PASSWORD");
                                }
                                if (TextUtils.isEmpty(toBeDecrypted) || TextUtils.isEmpty(ivStr)) {
                                    JSONObject result = buildResponse(false, "E0004", false).first;
                                    callback.callback(result);
                                } else {
                                    FingerprintManagerCompat.AuthenticationCallback authCallback = new FingerprintManagerCompat.AuthenticationCallback() {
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
                                            String toBeDecrypted = null;
                                            Timber.d("onAuthenticationSucceeded result: %s", result);
                                            Cipher cipher = result.getCryptoObject().getCipher();
                                            try {
                                                if ("pin".equalsIgnoreCase(type)) {
                                                    toBeDecrypted = cache.getStr("KEY_ENCRYPTED_PIN_FOR_FINGERPRINT_AUTH");
                                                } else if ("pwd".equalsIgnoreCase(type)) {
                                                    toBeDecrypted = cache.getStr("KEY_ENCRYPTED_PASSWORD_FOR_FINGERPRINT_AUTH");
                                                }
                                                String decrypted = new String(cipher.doFinal(Base64.decode(toBeDecrypted, Base64.URL_SAFE)));
                                                Timber.d("toBeDecrypted : %s iv : %s", toBeDecrypted, Base64.encodeToString(cipher.getIV(), Base64.URL_SAFE));
                                                Pair<JSONObject, JSONObject> parsed = buildResponse(true, null, true);
                                                parsed.second.put("passcode", decrypted);
                                                callback.callback(parsed.first);
                                                finish();
                                            } catch (IllegalBlockSizeException | BadPaddingException | JSONException exception) {
                                                exception.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onAuthenticationFailed() {
                                            JSONObject result = buildResponse(false, "E0008", false).first;
                                            callback.callback(result);
                                            finish();
                                        }
                                    };

                                    fingerPrintHelper.registerAuthCallback(authCallback);
                                    String decryptIvStr = null;
                                    try {
                                        if ("pin".equalsIgnoreCase(type)) {
                                            decryptIvStr = cache.getStr("KEY_IV_ENCRYPTED_PIN");
                                        } else if ("pwd".equalsIgnoreCase(type)) {
                                            decryptIvStr = cache.getStr("KEY_IV_ENCRYPTED_PASSWORD");
                                        }
                                        Timber.d("decrypt ivStr: %s", decryptIvStr);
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
                if (fingerPrintHelper != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    fingerPrintHelper.cancelFingerPrintScan();
                }
            }
        });
    }

    private void registerNavigateToIMViewHandler(){
        ((WVJBBrowserView) browserView).registerHandlerForWebView("navigateToIMView", new MyWVJBHandler() {
            @Override
            public void request(JSONObject data, WVJBWebView.WVJBResponseCallback callback) {
                Timber.d("navigateToIMView data: %s", data);
                IMFragmentArgument argument = GsonUtil.fromJson(data.toString(), IMFragmentArgument.class);
                if(argument.getAction().equalsIgnoreCase("MSG")){
                    Bundle fragmentArguments = new Bundle();
                    fragmentArguments.putInt("KEY_CUSTOM_TRANSITION_ANIMATION",argument.getTransition());
                    fragmentArguments.putSerializable("KEY_SERIALIZABLE_1",argument);
                    String action = "REPLACE".equals(argument.getType()) ? "POP_AND_ADD" : "ADD_FRAGMENT";

                    ConciseNavigator navigator = (ConciseNavigator) ((BaseWebViewFragment)fragmentView).getNavigator();

                    try {
                        navigator.toRxChat(new NavigationCommands(new NavigationControl().setAction(action).setFragmentArgument(fragmentArguments).setBridgeRequest(new BridgeRequest("1")).setAnswerPullableReceiver(fragmentView).setDoRequestForAnswer(true)));
                    } catch (UnsupportedOperationException e) {
                        JSONObject result = buildResponse(false, "E0013", false).first;
                        callback.callback(result);
                    }
                } else if(argument.getAction().equalsIgnoreCase("CALL")) {
                    if(TNGPermissionMgr.isPermissionGranted(Manifest.permission.RECORD_AUDIO)){
                        ((BaseActivity)activity).getPermissionHandler();
                    }else{
                        ((BaseActivity)activity).getPermissionHandler().requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, new PermissionResultListener() {
                            @Override
                            public void onRequestPermissionsResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
                                if(TNGPermissionMgr.isAllGranted(grantResults)) {
                                    ((BaseActivity)activity).getPermissionHandler();
                                } else {
                                    JSONObject result = buildResponse(false, "E0002", false).first;
                                    callback.callback(result);
                                }
                            }
                        });
                    }
                    makeOnNetCall2(argument);
                }

            }
        });
    }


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
                    Integer transitionBack = data.isNull("transitionBack") ? -1 : data.optInt("transitionBack");
                    String postParam = data.optString("postParam");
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
                        navigator.toInternalBrowser(new NavigationCommands(new NavigationControl().setAction(action).setFragmentArgument(fragmentArguments).setBridgeRequest(new BridgeRequest("1")).setAnswerPullableReceiver(fragmentView).setDoRequestForAnswer(true)));
                    } catch (UnsupportedOperationException e) {
                        JSONObject result = buildResponse(false, "E0002", false).first;
                        callback.callback(result);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    JSONObject result = buildResponse(false, "E0002", false).first;
                    callback.callback(result.toString());
                }
            }
        });
    }

    private void makeOnNetCall2(IMFragmentArgument argument) {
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
                if (!valid) {
                    callback.callback("{\"status\": \"fail\"}");
                }
            }
        });

    }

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



    private void queryContactByLookupKey(String lookupKey, ResultListener<JSONObject> firstResultListener) {
        if (null == lookupKey) {
            firstResultListener.onResult(false, null);
            return;
        }
        QueryArgs queryArgs = new QueryArgs();
        queryArgs.setUri(Uri.parse(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString()));
        BaseProjection projections[] = {
            new StringProjection().setValue(ContactsContract.CommonDataKinds.Phone.NUMBER).setOutputKey("mobileNo"),
            new StringProjection().setValue(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME).setOutputKey("contactName"),
            new StringProjection().setValue(ContactsContract.CommonDataKinds.Phone._ID).setOutputKey("contactId")
        };
        queryArgs.setProjections(projections);
        queryArgs.setSelection(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + "=?");
        queryArgs.setSelectionArgs(new String[] { lookupKey });
        ContentResolverQueryable contentResolverQueryable = new ContentResolverQueryable();
        new QueryToJSONObject(baseRepo, jobExecutor, backgroundThreadScheduler, mainThreadScheduler).setQueryArgs(queryArgs).setQuerable(contentResolverQueryable).execute(new StubSubscriber<JSONObject>() {
            @Override
            public void onNext(JSONObject jsonObject) {
                super.onNext(jsonObject);
                Pair<JSONObject, JSONObject> parsed = buildResponse(true, null, true);
                JSONObject internal = parsed.second;
                try {
                    JSONArray contactList = new JSONArray();
                    internal.put("contactList", contactList);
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
                firstResultListener.onResult(false, null);
            }
        });
    }



    private SplashFlow createSplashFlow(){
        return new SplashFlow(TNGSettingFactory.getInstance().generate(TNGSettingFactory.TNGSettingMode.NORMAL), TNGConsumerFactory.getFactory(activity).generate(TNGConsumerFactory.TNGConsumerMode.NORMAL), jobExecutor, backgroundThreadScheduler, mainThreadScheduler).setPrivateKey(MyNDK.getHmacKey());
    }

    private GetCertInfoFlow createGetCertInfoFlow() {
        return new GetCertInfoFlow(TNGSettingFactory.getInstance().generate(TNGSettingFactory.TNGSettingMode.NORMAL), TNGConsumerFactory.getFactory(activity).generate(TNGConsumerFactory.TNGConsumerMode.NORMAL), jobExecutor, backgroundThreadScheduler, mainThreadScheduler).setPrivateKey(MyNDK.getHmacKey());
    }
}
