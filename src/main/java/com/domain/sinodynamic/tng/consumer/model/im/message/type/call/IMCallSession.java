package com.domain.sinodynamic.tng.consumer.model.im.message.type.call;

import java.util.Date;
import java.util.Set;

public interface IMCallSession {

    /**
     * Names differ from CallType only by case, so name() values do not match exactly when
     * converting between the two.
     */
    public enum IMCallType {
        Onnet,
        Offnet
    }

    /**
     * Hold, ForceHold and RemoteHold are distinct states, so a check for any kind of hold must
     * test all three.
     */
    public enum IMCallState {
            Created,
            Answering,
            Established,
            Talking,
            Reconnecting,
            Hold,
            ForceHold,
            RemoteHold,
            Terminated,
            Destroyed
    }

   public enum IMCallDirection {
       Incoming,
       Outgoing
   }


    /**
     * There is no combined value; audio together with video is expressed by getMedias() returning
     * both.
     */
    public enum IMCallMedia {
        VIDEO,
        AUDIO
    }

    /** Return the callID that identifies this call. */
    public String getCallID();

    public IMCallType getCallType();

    public IMCallState getState();

    public IMCallDirection getDirection();

    /** Gets a set of media that is active in this call. */
    public Set<IMCallMedia> getMedias();

    /** Gets the user ID of the remote party of this call. */
    public String getRemoteUserID();

    /** Gets the native contact ID of the remote party of this call. */
    public String getRemoteNativeContactID();

    public Date getStartTime();
    public Date getEstablishedTime();
    public Date getEndTime();
    /** Gets the time the call has been in talking state. */
    public long getTalkingTime();
    /** @return termination code of the call. */
    public int getTerminateCode();

    /** Gets if the call is answered by local user. */
    public boolean isAnswered();

    public boolean isMuted();

    public boolean isSpeakerOn();

    /** Hang up the call. */
    public void hangup();

    /** Answer the call. */
    public void answer();

    public void reject(String reason);

    /** Toggle mute state */
    public boolean toggleMute();

    /**
     * Toggle hold state
     */
    public boolean toggleHold();

    public boolean toggleSpeaker();

    public void setSpeakerOn(boolean speaker);
}
