package com.m800.sdk.call.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;

import com.m800.msme.api.M800Call;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.internal.media.AudioController;
import com.m800.sdk.call.internal.media.VideoController;
import com.m800.sdk.call.internal.util.NetworkMonitor;
import com.m800.sdk.call.internal.util.logging.AbstractLogger;

import java.util.Set;
import java.util.concurrent.Executor;

/**
 * An interface that wraps environment related functions
 * such as android specific function calls.
 *
 */
public interface CallEnvironment {

    /**
     * Create basic InternalCallSession
     * @param m800Call
     * @param remoteUserName Can be null
     * @param medias
     * @param videoController Video controller
     * @param audioController Audio controller
     * @param networkMonitor Network monitor
     * @param callbackExecutor Callback executor
     * @param logger
     */
    InternalCallSession createSession(@NonNull M800Call m800Call, @Nullable String remoteUserName, @NonNull Set<IM800CallSession.Media> medias, @NonNull VideoController videoController, @NonNull AudioController audioController, @NonNull NetworkMonitor networkMonitor, @NonNull Executor callbackExecutor, @NonNull AbstractLogger logger);

    /**
     * Wrap a InternalCallSession to CallSessionWrapper
     * @param session
     */
    CallSessionWrapper wrapSession(InternalCallSession session);

    /**
     * Registers the given PhoneStateListener for phone state changes, using the given context.
     * Like the other methods here, it keeps the Android call behind this interface.
     */
    void listenPhoneState(Context context, PhoneStateListener l);

    /**
     * Register a broadcast receiver
     * @param context Context
     * @param receiver {@link BroadcastReceiver}
     */
    void registerReceiver(Context context, BroadcastReceiver receiver);

    /**
     * Get extras information of the current installation
     */
    Bundle getExtras();

    /**
     * Get application version name
     * @return Version name of the current application
     */
    String getVersionName();

    /**
     * Get system property
     * @param propName Property name
     */
    String getSystemProperty(String propName);

    /**
     * Check if a permission is granted by current context
     * @param context
     * @param permName Permission name such as "android.permission.RECEIVE_BOOT_COMPLETED"
     */
    boolean hasPermission(Context context, String permName);

    /**
     * Check if the device is under airplane mode
     * @param context
     * @return true if the device is under airplane mode
     */
    boolean isAirplaneModeOn(@NonNull Context context);

    /**
     * Check if a phone number is valid
     * @param phoneNumber
     */
    boolean isValidNumber(@NonNull String phoneNumber);

    /**
     * Return current operator name
     */
    String getOperatorName();

    /**
     * Check if network is available
     * @param context
     */
    boolean isNetworkAvailable(Context context);

}
