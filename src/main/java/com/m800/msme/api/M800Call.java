package com.m800.msme.api;

import android.view.SurfaceView;

import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One call session. Per the annotations, the ID, type, direction, times, state, remote number and
 * myId are never null, while remoteCarrier may be.
 */
public interface M800Call {

    enum M800CallVideoRotation {
        ROTATION_0,
        ROTATION_90,
        ROTATION_180,
        ROTATION_270
    }

    /**
     * Codes are set explicitly, so reordering the constants does not change them.
     */
    enum M800CallType {
        Onnet(0), Offnet(1);

        private int code;

        M800CallType(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }

        /**
         * Any code other than 0 or 1 yields null, so callers must check the result before use.
         */
        public static M800CallType fromCode(int code) {
            if (code == 0)
                return Onnet;
            else if (code == 1)
                return Offnet;
            else
                return null;
        }
    }

    enum M800CallDirection {
        Incoming(0), Outgoing(1);

        private int code;

        /**
         * Codes here are also set explicitly, independent of declaration order.
         */
        M800CallDirection(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }

        /**
         * Any code other than 0 or 1 yields null, as in M800CallType.
         */
        public static M800CallDirection fromCode(int code) {
            if (code == 0)
                return Incoming;
            else if (code == 1)
                return Outgoing;
            else
                return null;
        }
    }

    enum M800CallState {
        Idle,
        Outgoing,
        Incoming,
        Answering,
        Talking,
        LocalHeld,
        RemoteHeld,
        Terminated,
        Reconnecting,
    }

    enum M800CallMediaType {
        M800_CALL_MEDIA_TYPE_AUDIO,
        M800_CALL_MEDIA_TYPE_VIDEO
    };

    enum M800VideoSurfaceType {
        M800_LOCAL_CAMERA_SURFACE,
        M800_REMOTE_VIDEO_SURFACE
    };

    enum M800VideoScalingMode {
        M800_VIDEO_SCALING_INSIDE_EDGE,     ///< Smallest dimension of the video window will be matched to the input dimension the other dimension will be outside the input.
        M800_VIDEO_SCALING_OUTSIDE_EDGE,    ///< Largest dimension of the video window will be matched to the input dimension the other dimension will be outside the input.
        M800_VIDEO_SCALING_AUTOMATIC_EDGE   ///< Keep aspect ratio from input to output.
    };

    /**
     * The call ID associated with this call object
     */
    @Nonnull
    String callID();

    /**
     * The call type of this call. Can be one of On-net or Off-net
     *
     * A On-Net call is a call between either ends on the same platform.
     * A Off-Net call is a call to or from the PSTN network
     */
    @Nonnull
    M800CallType callType();

    /**
     * The direction of this call. Can be one of Incoming or Outgoing
     */
    @Nonnull
    M800CallDirection direction();

    /**
     * The start time of call
     */
    @Nonnull
    Date startTime();

    /**
     * The time when the call session ends
     */
    @Nonnull
    Date endTime();

    /**
     * The time when the call becomes established
     */
    @Nonnull
    Date establishedTime();

    /**
     * The subscriber ID of the remote party
     */
    @Nonnull
    String remotePhoneNumber();

    /**
     * The call state of the call
     */
    @Nonnull
    M800CallState callState();

    boolean hasOtherActiveCalls();

    /**
     * The status code of the call
     */
    int statusCode();

    @Nonnull
    String myId();

    @Nullable
    String remoteCarrier();

    void addCallDelegate(M800CallDelegate delegate);

    void removeCallDelegate(M800CallDelegate delegate);

    /**
     * Place a call on hold. If the call is already on hold, it does nothing
     */
    void hold();

    /**
     * Resume a call from hold. If the call is already on talking, it does nothing.
     */
    void unhold();

    /**
     * Send the DMTF to the remote side of the call, if a valid DTMF.
     *
     * @param dtmf The dtmf string
     */
    void sendDTMF(String dtmf);

    /**
     * Hangup this call.
     */
    void hangup();

    /**
     * Hangup this call.
     */
    void hangup(String statusCode, boolean forkInvite);

    /**
     * Enable/Disable ICE for the session
     */
    void enableICE(boolean enable);

    /**
     * Returns a boolean value indicating whether ICE is enabled for this session.
     *
     * @return true if ICE is enabled, otherwise return false;
     */
    boolean isEnableICE();

    /**
     * Add a custom header that will be injected to the SIP request of this call
     * @param name Custom header name
     * @param value Custom header value
     */
    void addCustomSIPHeader(@Nonnull String name, @Nonnull String value);

    /**
     * Remove a custom header named name that will be injected to the SIP request of this call
     * @param name Custom header name
     */
    void removeCustomSIPHeader(@Nonnull String name);


    void rejectVideoRequest();

    void enableMedia(final M800CallMediaType mediaType, final boolean enable);

    void startFilePlayback(String filePath, boolean loop, int index, boolean enableEncryption, long encryptionKeyLength);
    void stopFilePlayback(long playbackId);

    /**
     * Gets the push call ID of this call
     * @return If this is a push call, it returns the push call ID. Returns null if the call is not
     * a push call.
     */
    String getPushCallId();

    /**
     * Determines if this is a push call.
     * @return true if it is a push call, false otherwise
     */
    boolean isPushCall();

    void setVideoRenderSurfaces(SurfaceView view, M800VideoSurfaceType type,
                                 long leftCorner, long topCorner, long widthPercent, long heightPercent,
                                 long zOrder, M800VideoScalingMode scalingMode);

    /**
     * Set the rotation mode. Synchronous call.
     * @param rotation The rotation mode.
     */
    void setVideoRotation(M800CallVideoRotation rotation);

}
