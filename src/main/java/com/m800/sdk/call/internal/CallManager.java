package com.m800.sdk.call.internal;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800CallEngineConfiguration;
import com.m800.sdk.call.M800CallEngineState;
import com.m800.sdk.call.M800CallEngineStateListener;
import com.m800.sdk.call.M800CallListener;
import com.m800.sdk.call.M800IncomingCallCustomHeadersAdapter;
import com.m800.sdk.call.M800PendingCallInfo;

import java.io.File;
import java.util.Map;
import java.util.Set;

/**
 * Manages active call and handles incoming/outgoing calls.
 */
public interface CallManager {

    /**
     * Returns the state of Call Engine.
     * {@link M800CallEngineState}
     *
     * @return Call Engine's state
     */
    M800CallEngineState getEngineState();

    /**
     * Checks if call engine is ready to process calls.
     *
     * @return <code>true</code> if the engine is ready for use.
     */
    boolean isEngineReady();

    /**
     * Dispatch the call described by the given extras.
     */
    void dispatch(@NonNull Bundle extras, @Nullable Map<String, String> userInfo);

    /**
     * Turns the ringtone on or off.
     */
    void setEngineEnabled(boolean enabled);

    /**
     * Apply call engine configuration changes.
     *
     * @param configuration Applied configuration.
     * @return Whether configuration changes are accepted.
     */
    boolean applyConfiguration(M800CallEngineConfiguration configuration);

    /**
     * Sets the call engine configuration.
     *
     * @param configuration
     */
    void setConfiguration(M800CallEngineConfiguration configuration);

    /**
     * Returns the configuration last set with setConfiguration or applyConfiguration. Unlike
     * applyConfiguration, setConfiguration does not report acceptance.
     */
    M800CallEngineConfiguration getConfiguration();

    /**
     * Check the given call engine configuration.
     *
     * @param configuration Configuration to check.
     */
    boolean isConfigurationValid(M800CallEngineConfiguration configuration);

    /**
     * Make ONNET call with given callee.
     *
     * @param callee callee's name.
     * @param medias Initial media of the call
     * @param customHeaders Custom headers of the call
     */
    void makeOnnetCall(@NonNull String callee, Set<IM800CallSession.Media> medias, @Nullable Map<String, String> customHeaders);

    /**
     * Make a call to the given callee.
     */
    void makeCall(@NonNull String callee, @Nullable String nativeCallee, @Nullable Map<String, String> customHeaders);

    /**
     * Attempt to make an outgoing call
     * @param callee callee userID
     * @param customHeaders Custom headers
     */
    void dialCall(@NonNull String callee, @Nullable Map<String, String> customHeaders);

    /**
     * Get the outgoing or incoming call session
     * @param callId
     */
    IM800CallSession getCallSession(String callId);

    /**
     * Get information of pending call, if there is one.
     * @return Information of pending call.
     */
    M800PendingCallInfo getPendingCallInfo();

    /**
     * Get current active call session
     * @return The active call session
     */
    IM800CallSession getCurrentCallSession();

    /**
     * Handles the call held for missing permissions: it starts once they are granted.
     */
    void reset();

    /**
     * Releases existing call session.
     */
    void releaseCall();

    /**
     * Add an additional listener to existing call engine state listeners
     * @param callEngineStateListener
     */
    void addEngineStateListener(M800CallEngineStateListener callEngineStateListener);

    /**
     * Add an additional listener to invoke on call event
     * @param callListener
     */
    void addCallListener(M800CallListener callListener);

    /**
     * Remove an call engine state listener
     * @param callEngineStateListener
     */
    void removeEngineStateListener(M800CallEngineStateListener callEngineStateListener);

    /**
     * Remove a call listener
     * @param callListener
     */
    void removeCallListener(M800CallListener callListener);

    /**
     * Adapter for custom headers of incoming calls.
     */
    void setIncomingCallCustomHeadersAdapter(M800IncomingCallCustomHeadersAdapter adapter);

    /**
     * Turns the ringer's vibration on or off.
     */
    void setLoggingEnabled(boolean enabled);

    /**
     * File that logging writes to.
     */
    File getLogFile();
}
