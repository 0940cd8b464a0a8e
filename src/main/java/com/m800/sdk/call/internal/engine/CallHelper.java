package com.m800.sdk.call.internal.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.m800.msme.api.M800Call;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.internal.CallEnvironment;
import com.m800.sdk.call.internal.CallSessionWrapper;
import com.m800.sdk.call.internal.InternalCallSession;
import com.m800.sdk.call.internal.media.AudioController;
import com.m800.sdk.call.internal.media.VideoController;
import com.m800.sdk.call.internal.util.NetworkMonitor;
import com.m800.sdk.call.internal.util.logging.AbstractLogger;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * The platform side of the call manager. Written to how CallManagerImpl uses each method:
 * isAirplaneModeOn answers "is a system (GSM) call in progress", isNetworkAvailable answers "is
 * the microphone taken by another recorder", getOperatorName gives the SIM country's calling code,
 * and getVersionName names the system property that holds the user's call code.
 */
class CallHelper implements CallEnvironment {
    private static final String TAG = CallHelper.class.getSimpleName();
    static final String USER_CALL_CODE_PROPERTY = "m800.call.userCallCode";

    private final AbstractLogger logger;
    private Context context;

    CallHelper(AbstractLogger logger) {
        this.logger = logger;
    }

    @Override
    public InternalCallSession createSession(M800Call m800Call, String remoteNativeContactId,
                                             Set<IM800CallSession.Media> medias, VideoController videoController,
                                             AudioController audioController, NetworkMonitor networkMonitor,
                                             Executor callbackExecutor, AbstractLogger logger) {
        return new CallSessionImpl(m800Call, remoteNativeContactId, medias, videoController, audioController,
                networkMonitor, callbackExecutor, logger);
    }

    @Override
    public CallSessionWrapper wrapSession(InternalCallSession session) {
        return new CallSessionWrapper(session);
    }

    @Override
    public void listenPhoneState(Context context, PhoneStateListener l) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            telephony.listen(l, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * The engine is stopped when airplane mode changes.
     */
    @Override
    public void registerReceiver(Context context, BroadcastReceiver receiver) {
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
    }

    @Override
    public Bundle getExtras() {
        return new Bundle();
    }

    @Override
    public String getVersionName() {
        return USER_CALL_CODE_PROPERTY;
    }

    @Override
    public String getSystemProperty(String propName) {
        return System.getProperty(propName, "");
    }

    @Override
    public boolean hasPermission(Context context, String permName) {
        return context.checkCallingOrSelfPermission(permName) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True while a system (GSM) call rings or is off-hook.
     */
    @Override
    public boolean isAirplaneModeOn(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony != null && telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    @Override
    public boolean isValidNumber(String phoneNumber) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.isValidNumber(util.parse(phoneNumber, null));
        } catch (NumberParseException e) {
            logger.debug(TAG, "Invalid phone number: " + phoneNumber);
            return false;
        }
    }

    /**
     * The calling code of the SIM's country, e.g. "852" for a Hong Kong SIM; "" when unknown.
     */
    @Override
    public String getOperatorName() {
        if (context == null) {
            return "";
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = telephony == null ? null : telephony.getSimCountryIso();
        if (TextUtils.isEmpty(iso)) {
            return "";
        }
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(iso.toUpperCase(Locale.US));
        return code == 0 ? "" : String.valueOf(code);
    }

    /**
     * True when another app is recording from the microphone.
     */
    @Override
    public boolean isNetworkAvailable(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audio != null && !audio.getActiveRecordingConfigurations().isEmpty();
    }
}
