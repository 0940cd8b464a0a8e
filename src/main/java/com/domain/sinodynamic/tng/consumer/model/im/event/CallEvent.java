/*
 * Carries one call notification: what kind it is and the call session it concerns. When built with
 * the four-argument constructor, it also holds a call ID and a caller JID.
 */
package com.domain.sinodynamic.tng.consumer.model.im.event;

import com.domain.sinodynamic.tng.consumer.model.im.message.type.call.IMCallSession;

public class CallEvent {
    public enum EventType {
        NEW_INCOMING,
        NEW_OUTGOING,
        NEW_MISSED,
        NO_PERMISSION
    }

    private EventType mEventType;
    private IMCallSession mCallSession;
    private String mCallId;
    private String mCallerJid;

        /**
         * Leaves the call ID and caller JID null, so getCallId and getCallerJid return null for
         * events built this way.
         */
        public CallEvent(EventType eventType, IMCallSession callSession) {
        this.mEventType = eventType;
        this.mCallSession = callSession;
    }

        public CallEvent(EventType eventType, IMCallSession callSession, String callId, String callerJid) {
        this.mEventType = eventType;
        this.mCallSession = callSession;
        this.mCallId = callId;
        this.mCallerJid = callerJid;
    }

    public IMCallSession getIMCallSession() {
        return mCallSession;
    }

    public EventType getEventType() {
        return mEventType;
    }

    public String getCallerJid() {
        return mCallerJid;
    }

    public String getCallId() {
        return mCallId;
    }

    /**
     * Prints only the session, not the event type, call ID or caller.
     */
    @Override
    public String toString() {
        return "CallEvent{" +
                "mCallSession=" + mCallSession +
                '}';
    }
}
