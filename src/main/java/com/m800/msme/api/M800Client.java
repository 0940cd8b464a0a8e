package com.m800.msme.api;

import android.os.Bundle;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Client lifecycle and call access. getState never returns null, while configuration, notification
 * handling, call lookup and call creation may return null.
 */
public interface M800Client {

    enum M800ClientState {
        Stopped,
        Initializing,
        Configurating,
        Initialized,
        Ready,
        Registered
    }

    enum M800VideoCallProfile {
        M800_VIDEO_CALL_PROFILE_QCIF_15FPS,
        M800_VIDEO_CALL_PROFILE_QCIF_30FPS,
        M800_VIDEO_CALL_PROFILE_CIF_15FPS,
        M800_VIDEO_CALL_PROFILE_CIF_30FPS,
        M800_VIDEO_CALL_PROFILE_480P_15FPS,
        M800_VIDEO_CALL_PROFILE_480P_30FPS,
        M800_VIDEO_CALL_PROFILE_VGA_15FPS,
        M800_VIDEO_CALL_PROFILE_VGA_30FPS,
        M800_VIDEO_CALL_PROFILE_720HD_15FPS,
        M800_VIDEO_CALL_PROFILE_720HD_30FPS
    };

    enum M800VideoCameraSelection {
        M800_VIDEO_CAMERA_UNSPECIFIED,
        M800_VIDEO_CAMERA_DESELECT,
        M800_VIDEO_CAMERA_FRONT,
        M800_VIDEO_CAMERA_BACK
    };

    /**
     * The delegates API is used to add a M800ClientDelegate to the client
     */
    void addClientDelegate(M800ClientDelegate delegate);

    /**
     * The delegates API is used to remove a M800ClientDelegate from the client.
     */
    void removeClientDelegate(M800ClientDelegate delegate);

    /**
     * Config and start M800Client for registering along with M800ClientConfiguration
     */
    void start(M800ClientConfiguration configuration);

    /**
     * Stop M800Client after cleaning up any existing call, otherwise hangup any on-going call before clean up
     */
    void stop(boolean needSoftHangupCall);

    /**
     * Connect to the server
     */

    void connect();

    /**
     * Notify the media engine that the network is changed. (Android only)
     */
    void notifyNetworkChange();

    /**
     * @return current configuration of client that is used to config client for registering
     */
    @Nullable
    M800ClientConfiguration getCurrentConfiguration();

    /**
     * @return the M800IncomingCall object for further operations
     */
    @Nullable
    M800IncomingCall catchRemoteNotification(final Bundle remoteNotification);

    /**
     * Send a SIP Info Busy message as a response when the SDK cannot handle incoming call notification due to system busy.
     * @param extras Remote notification in Bundle
     */
    void rejectCallSinceBusyWithRemoteNotification(final Bundle extras);

    void selectVideoCamera(M800VideoCameraSelection cameraSelection);

    void setVideoCallProfile(M800VideoCallProfile videoCallProfile);

    /**
     * @return call as an instance of M800Call if call is found, otherwise return null
     */
    @Nullable
    M800Call getCall(String callId);

    /**
     * @return current call as an instance of M800Call if call is found, otherwise return null
     */
    @Nullable
    M800Call getCurrentCall();


    /**
     * @return outgoing call as an instance of M800Call if call is created successfully, otherwise return null
     */
    @Nullable
    M800OutgoingCall createCall(String srcCallId, String caller, String callee, Map<String, String> customSIPHeaders, String pushCallId);

    /**
     * @return M800ClientState  of client
     */
    @Nonnull
    M800ClientState getState();

    String getMediaEngineName();

    boolean hasCallActiveExcept();
    boolean hasCallActiveExcept(String callId);

    int getNumOfCalls();
    int getNumOfActiveCallsExcept(String callId);

    String[] getCurrentCalls();
}
