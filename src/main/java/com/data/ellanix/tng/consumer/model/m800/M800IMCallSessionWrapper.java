/*
 * Adapts an SDK call session to the domain IMCallSession interface. State, direction, call type
 * and media values are translated into the domain enums by constant name. Identifiers, times,
 * audio flags and call-control actions pass straight to the wrapped session. The session is fixed
 * at construction and is never null, and getDelegate hands it back for SDK-level calls.
 */
package com.data.ellanix.tng.consumer.model.m800;

import com.domain.sinodynamic.tng.consumer.model.im.message.type.call.IMCallSession;
import com.m800.sdk.call.IM800CallSession;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class M800IMCallSessionWrapper implements IMCallSession {
    private IM800CallSession callSession;

    /**
     * Static shorthand for the constructor, so it also throws IllegalStateException for a null
     * session.
     */
    public static M800IMCallSessionWrapper turn(IM800CallSession callSession) {
        return new M800IMCallSessionWrapper(callSession);
    }

    public M800IMCallSessionWrapper(IM800CallSession callSession) {
        this.callSession = callSession;
        if (this.callSession == null) {
            throw new IllegalStateException("IM800CallSession cannot be null");
        }
    }

    public IM800CallSession getDelegate() {
        return callSession;
    }

    /**
     * Each SDK enum constant must have a same-named constant in the domain enum, otherwise valueOf
     * throws IllegalArgumentException; getDirection and getCallType follow the same rule.
     */
    @Override
    public IMCallState getState() {
        return IMCallState.valueOf(this.callSession.getState().name());
    }

    @Override
    public IMCallDirection getDirection() {
        return IMCallDirection.valueOf(callSession.getDirection().name());
    }

    @Override
    public IMCallType getCallType() {
        return IMCallType.valueOf(callSession.getCallType().name());
    }

    @Override
    public int getTerminateCode() {
        return callSession.getTerminateCode();
    }

    @Override
    public String getCallID() {
        return callSession.getCallID();
    }

    @Override
    public String getRemoteUserID() {
        return callSession.getRemoteUserID();
    }

    @Override
    public String getRemoteNativeContactID() {
        return callSession.getRemoteNativeContactID();
    }

    @Override
    public Date getStartTime() {
        return callSession.getStartTime();
    }

    @Override
    public Date getEstablishedTime() {
        return callSession.getEstablishedTime();
    }

    @Override
    public Date getEndTime() {
        return callSession.getEndTime();
    }

    @Override
    public boolean isSpeakerOn() {
        return callSession.isSpeakerOn();
    }

    @Override
    public boolean isMuted() {
        return callSession.isMuted();
    }

    @Override
    public void answer() {

    }

    @Override
    public void reject(String reason) {
        callSession.reject(reason);
    }

    @Override
    public void hangup() {
        callSession.hangup();
    }

    /**
     * The toggle methods return whatever boolean the SDK session reports after toggling; no state
     * is cached here, so isMuted and isSpeakerOn always read the session afresh.
     */
    @Override
    public boolean toggleHold() {
        return callSession.toggleHold();
    }

    @Override
    public boolean toggleMute() {
        return callSession.toggleMute();
    }

    @Override
    public boolean toggleSpeaker() {
        return callSession.toggleSpeaker();
    }

    @Override
    public void setSpeakerOn(boolean speakerOn) {
        callSession.setSpeakerOn(speakerOn);
    }

    @Override
    public boolean isAnswered() {
        return false;
    }

    @Override
    public long getTalkingTime() {
        return 0;
    }

    /**
     * Builds a fresh HashSet on every call by mapping each SDK media value by name, so callers may
     * change the result without touching the session; an empty media list yields an empty set.
     */
    @Override
    public Set<IMCallMedia> getMedias() {
        Set<IMCallMedia> set = new HashSet<>();
        for (IM800CallSession.Media m: callSession.getMedias()) {
            set.add(IMCallMedia.valueOf(m.name()));
        }

        return set;
    }
}
