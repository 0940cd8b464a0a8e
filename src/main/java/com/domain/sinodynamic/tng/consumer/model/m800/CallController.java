package com.domain.sinodynamic.tng.consumer.model.m800;

import java.util.Date;

/**
 * Controls and queries one call; IncomingCallController extends it with answer and reject.
 */
public interface CallController {

    /**
     * Available Audio routes
     */
    public static  enum AudioRoute {
        /**
         * getValue returns the lowercase text given here, which differs from name(); for example,
         * SPEAKER gives "speaker".
         */
        EARPIECE("earpiece"),
        SPEAKER("speaker"),
        BLUETOOTH("bluetooth"),
        UNKNOWN("unknown");

        private String _value;
        AudioRoute(String value) {
            _value = value;
        }

        public String getValue() {
            return _value;
        }
    }

    /**
     * This nested enum is a different type from the top-level CallState in this package; inside
     * this interface the simple name means this one.
     */
    public static  enum CallState {
        /**
         * Call is idle.
         */
        Idle,

        /**
         * Outgoing call has started.
         */
        Outgoing,

        /**
         * Incoming call has started.
         */
        Incoming,

        /**
         * Call is answering.
         */
        Answering,

        /**
         * Call is talking.
         */
        Talking,

        /**
         * Call is on hold by local.
         */
        LocalHeld,

        /**
         * Call is on hold by remote.
         */
        RemoteHeld,

        /**
         * Call is terminated.
         */
        Terminated
    }

    /**
     * Shares the names Incoming and Outgoing with CallState, but the constants are distinct types
     * and not interchangeable.
     */
    public static enum CallDirection {
        Incoming,
        Outgoing
    }

    public static enum CallType {
        Onnet,
        Offnet
    }

    /**
     * Whether current call is valid
     * @return true if current call is valid
     *
     */
    public boolean isValid();

    public String getCallID();

    public CallDirection getDirection();

    public String getRemotePhoneNumber();

    public CallState getCallState();

    public boolean isMute();


    public boolean switchToSpeaker(boolean useSpeaker);


    void hangup();


    void hold();

    void unhold();


    public String getMyID();

    public int statusCode();

    public CallType getCallType();

    public boolean isPushCall();


    public boolean hasOtherActiveCalls();


    public String getRemoteCarrier();

    /**
     *Get Call Ends Time
     */

    public Date getEndTime();


    /**
     *
     *
     * @return AudioRoute return AudioRoute(Earpiece,speaker,bluetooth,unknown)
     */
    public AudioRoute getAudioRoute();

    public void mute();

    public void unmute();

    /**
     * Sends DTMF (including * and #) via the current call
     *
     * @param dtmf is the DMTF you are going to send
     */
    public void sendDTMF(String dtmf);
}
