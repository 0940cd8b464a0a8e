package com.m800.sdk.call.internal;

import android.os.Bundle;

import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800IncomingCall;
import com.m800.msme.api.M800OutgoingCall;
import com.m800.sdk.call.M800CallConfiguration;
import com.m800.sdk.call.M800CallEngineConfiguration;
import com.m800.sdk.call.M800CallEngineState;
import com.m800.sdk.call.M800CallEngineStateListener;

import java.io.File;
import java.util.Map;

/**
 * Class that manages Call Engine's configurations.
 *
 */
public interface CallEngine {

    /**
     * Returns the state
     *
     * @return the Call Engine state.
     */
    M800CallEngineState getState();

    /**
     * Receives changes of the engine state that getState reports.
     */
    void addEngineStateListener(M800CallEngineStateListener listener);

    /**
     * Prepare the engine to be usable.
     */
    void initialize();

    /**
     * Creates an outgoing call to a user on SME
     *
     * @param userName user identification.
     */
    M800OutgoingCall startOutgoingCall(String carrier, String userName, String userId, Map<String, String> customHeader, String callId);

    /**
     * Creates an incoming call to a user on SME
     *
     * @param bundle Incoming call start parameters.
     */
    M800IncomingCall createIncomingCall(Bundle bundle);

    /**
     * Restores engine state from a Bundle, the same type createIncomingCall reads its parameters
     * from.
     */
    void restoreState(Bundle bundle);

    /**
     * Starts the Call Engine.
     */
    void start();

    /**
     * Stops the Call Engine.
     */
    void stop();

    /**
     *
     * @return true if the engine has been started.
     */
    boolean isRunning();

    /**
     * @return true if the engine is enabled.
     */
    boolean isEnabled();

    /**
     * Releases Call Engine.
     */
    void release();

    /**
     * @return Storage directory for Call Engine.
     */
    File getStorageDirectory();

    /**
     *
     * @return the required permissions for a call engine
     */
    String[] getRequiredPermissions();

    /**
     * Set the call engine configuration
     * @param configuration
     */
    void setEngineConfiguration(M800CallEngineConfiguration configuration);

    /**
     * Set call configuration
     * @param configuration
     */
    void setCallConfiguration(M800CallConfiguration configuration);

    /**
     * Camera used for video calls.
     */
    void setCameraSelection(M800Client.M800VideoCameraSelection cameraSelection);

    /**
     * Video profile used for video calls.
     */
    void setVideoProfile(M800Client.M800VideoCallProfile videoProfile);

    /**
     * Session the engine treats as the current one.
     */
    void setCurrentSession(InternalCallSession session);

    /**
     * Each added listener is told, through onCallCreated, when the engine creates a call.
     */
    void addCallCreatedListener(CallCreatedListener listener);

    /**
     * onCallCreated receives the incoming call and the outgoing call, plus a rejected flag.
     */
    interface CallCreatedListener {
        /**
         * Listener of call creation
         * @param incomingCall
         * @param outgoingCall
         * @param rejected
         */
        void onCallCreated(M800IncomingCall incomingCall, M800OutgoingCall outgoingCall, boolean rejected);
    }
}
