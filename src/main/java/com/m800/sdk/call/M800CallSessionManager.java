package com.m800.sdk.call;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.m800.msme.api.Log;
import com.m800.sdk.M800SDK;
import com.m800.sdk.call.internal.M800SDKCallInternal;
import com.m800.sdk.call.internal.engine.CallManagerImpl;
import com.m800.sdk.call.internal.util.logging.AbstractLogger;
import com.m800.sdk.call.internal.util.logging.MsmeLogger;
import com.m800.sdk.call.internal.util.logging.Slf4jFileLogger;

import java.io.File;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Entry point of the M800 Call SDK, used to perform on-net and off-net calls.
 * <strong>Note: {@link M800SDK} must be initialized prior to calling
 * {@link #init(Context, M800CallConfiguration)}.</strong>
 */
public final class M800CallSessionManager {

    /**
     * Reason codes are fixed values and not contiguous (there is no 103), so compare against the
     * constants, not ranges.
     */
    public static final int ERROR_BUSY_SYSTEM_CALL = 100;

    public static final int ERROR_BUSY_ONNET_CALL = 101;

    public static final int ERROR_MISSING_PHONE_NUMBER = 102;

    public static final int ERROR_NO_CALL_CONFIGURATION = 104;

    public static final int ERROR_BUSY_OCCUPIED = 105;

    public static final int ERROR_BUSY_MEDIA_RECORDER_OCCUPIED = 106;

    public static final int ERROR_MISSING_PERMISSIONS = 107;

    public static final int ERROR_INVALID_PHONE_NUMBER = 108;

    /**
     * Assigned once by init() and never cleared, so init() can succeed only once per process.
     */
    private static M800CallSessionManager instance;

    /**
     * Level 6 is used unless setLogLevel runs first. init() copies it into the logger.
     */
    private static int logLevel = 6;

    private CallManagerImpl delegate;

    public static M800CallSessionManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("You need to call M800CallClient.init(Context, M800CallResources) first.");
        }
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Allowed only before init(), because init() copies the level into the logger it creates. Any
     * value other than 100 keeps the default Android logger on.
     */
    public static void setLogLevel(int level) {
        if (isInitialized()) {
            throw new IllegalStateException("Cannot set log level after init");
        }
        logLevel = level;
        // Level 100 turns the default Android logger off
        Log.EnabledDefaultAndroidLogger = logLevel != 100;
        Log.setLogLevel(logLevel);
    }

    public static String getSDKVersion() {
        return BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")";
    }

    /**
     * Order of checks: the M800SDK class must be loadable, M800SDK must be initialized, and this
     * manager must not be. Only then are loggers set up.
     */
    public static void init(Context context, M800CallConfiguration configuration) {
        try {
            // Throws ClassNotFoundException when M800SDK is absent, which is rethrown below as
            // IllegalStateException.
            Class.forName("com.m800.sdk.M800SDK");
            if (!M800SDK.isInitialized()) {
                throw new IllegalStateException("M800SDK is not initialized");
            }
            if (isInitialized()) {
                throw new IllegalStateException("M800CallSessionManager initialized already");
            }
            // Installs the file logger globally on Log before the manager is built.
            initFileLogger();
            AbstractLogger logger = new MsmeLogger();
            logger.setLevel(logLevel);
            // instance is set only after the constructor returns, so if creation throws,
            // isInitialized() stays false.
            instance = new M800CallSessionManager(context, configuration, logger);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Missing M800SDK. M800SDK is required to initialize M800CallSessionManager");
        }
    }

    private static void initFileLogger() {
        Log.FileLogger = Slf4jFileLogger.create();
    }

    private M800CallSessionManager(Context context, M800CallConfiguration configuration, AbstractLogger logger) {
        delegate = CallManagerImpl.create(context, configuration, logger);
    }

    /**
     * Adds a call listener. Remove it with {@link #removeCallListener(M800CallListener)} when the
     * listener is no longer used.
     *
     * @param listener Call listener
     */
    public void addCallListener(M800CallListener listener) {
        delegate.addCallListener(listener);
    }

    /**
     * Removes a call listener.
     *
     * @param listener Call listener
     *
     * @see #addCallListener(M800CallListener)
     */
    public void removeCallListener(M800CallListener listener) {
        delegate.removeCallListener(listener);
    }

    /**
     * Perform on-net call to the given user. Audio is used when no media is given.
     *
     * @param toUserId Desired callee
     * @param medias Media set
     */
    public void makeOnnetCall(@NonNull String toUserId, @Nullable IM800CallSession.Media... medias) {
        // The EnumSet drops duplicate media. If no media are given, the call is audio only.
        Set<IM800CallSession.Media> mediaSet = EnumSet.noneOf(IM800CallSession.Media.class);
        if (medias != null) {
            mediaSet.addAll(Arrays.asList(medias));
        }
        if (mediaSet.isEmpty()) {
            mediaSet.add(IM800CallSession.Media.AUDIO);
        }
        delegate.makeOnnetCall(toUserId, mediaSet, null);
    }

    /**
     * Perform off-net call
     *
     * @param toPhoneNumber Destination to place call
     */
    public void makeOffnetCall(@NonNull String toPhoneNumber) {
        // The shorter overloads pass null for the missing from-number and headers.
        makeOffnetCall(toPhoneNumber, null, null);
    }

    /**
     * Perform off-net call
     *
     * @param toPhoneNumber Destination to place call
     * @param fromPhoneNumber Can be null
     */
    public void makeOffnetCall(@NonNull String toPhoneNumber, @Nullable String fromPhoneNumber) {
        makeOffnetCall(toPhoneNumber, fromPhoneNumber, null);
    }

    /**
     * Perform off-net call
     *
     * @param toPhoneNumber Destination to place call
     * @param fromPhoneNumber Can be null
     * @param customPhoneHeaders Custom headers for the call. Can be null.
     */
    public void makeOffnetCall(@NonNull String toPhoneNumber, @Nullable String fromPhoneNumber,
                               @Nullable Map<String, String> customPhoneHeaders) {
        delegate.makeCall(toPhoneNumber, fromPhoneNumber, customPhoneHeaders);
    }

    /**
     * Gets a call session.
     *
     * @param callId Call session ID
     *
     * @return The call session with the given ID
     */
    public IM800CallSession getCallSession(@NonNull String callId) {
        return delegate.getCallSession(callId);
    }

    /**
     * Gets current ongoing call session if any.
     *
     * @return current ongoing call session
     */
    public IM800CallSession getCurrentCallSession() {
        return delegate.getCurrentCallSession();
    }

    /**
     * Returns the call engine configuration.
     *
     * @return {@link M800CallEngineConfiguration} used for initialization
     */
    public M800CallEngineConfiguration getCallEngineConfiguration() {
        return delegate.getConfiguration();
    }

    /**
     * Start call engine with the given configuration
     */
    public boolean startCallEngine(@Nullable M800CallEngineConfiguration configuration) {
        return delegate.isConfigurationValid(configuration);
    }

    public M800CallEngineState getCallEngineState() {
        return delegate.getEngineState();
    }

    public void addCallEngineStateListener(@NonNull M800CallEngineStateListener listener) {
        delegate.addEngineStateListener(listener);
    }

    public void removeCallEngineStateListener(@NonNull M800CallEngineStateListener listener) {
        delegate.removeEngineStateListener(listener);
    }

    /**
     * Gets the current debug log directory.
     *
     * @return Debug log directory
     */
    public File getDebugLogDirectory() {
        return delegate.getLogFile();
    }

    /**
     * Unlike the varargs overload, the set is passed as given, with no audio default for an empty
     * set.
     */
    public void makeOnnetCall(@NonNull String toUserId, @NonNull Set<IM800CallSession.Media> medias, @Nullable Map<String, String> customPhoneHeaders) {
        delegate.makeOnnetCall(toUserId, medias, customPhoneHeaders);
    }

    public void setIncomingCallCustomHeadersAdapter(M800IncomingCallCustomHeadersAdapter adapter) {
        delegate.setIncomingCallCustomHeadersAdapter(adapter);
    }

    /**
     * Package-private access to the delegate through its internal interface.
     */
    M800SDKCallInternal getInternal() {
        return delegate;
    }

    public void handlePendingCall() {
        delegate.reset();
    }

    /**
     * Get pending call info
     *
     * @return pending call info
     */
    public M800PendingCallInfo getPendingCallInfo() {
        return delegate.getPendingCallInfo();
    }

    /**
     * Clear pending call
     */
    public void clearPendingCall() {
        // Clearing the pending call releases it through the delegate.
        delegate.releaseCall();
    }

    /**
     * Set it to true if you want the ringtone to play.
     */
    public void setRingerRingtoneEnabled(boolean isEnabled) {
        delegate.setEngineEnabled(isEnabled);
    }

    /**
     * Set it to true if you want vibrator to run.
     */
    public void setRingerVibrationEnabled(boolean isEnabled) {
        delegate.setLoggingEnabled(isEnabled);
    }

}
