/*
 * Pairs a user's JID with that user's presence; unlike the other event classes, both fields have
 * setters, so a receiver can change an event after it is built.
 */
package com.domain.sinodynamic.tng.consumer.model.im.event;

import com.domain.sinodynamic.tng.consumer.model.m800.UserPresence;

public class UserPresenceEvent {
    private String mJid;
    private UserPresence mUserPresence;

    public UserPresenceEvent(String jid, UserPresence userPresence){
        this.mJid = jid;
        this.mUserPresence = userPresence;
    }

    public String getJid() {
        return mJid;
    }

    /**
     * Changes this instance in place, so any other holder of the same event sees the new JID.
     */
    public void setJid(String mJid) {
        this.mJid = mJid;
    }

    public UserPresence getUserPresence() {
        return mUserPresence;
    }

    public void setUserPresence(UserPresence mUserPresence) {
        this.mUserPresence = mUserPresence;
    }

    @Override
    public String toString() {
        return "UserPresenceEvent{" +
                "mJid='" + mJid + '\'' +
                ", mUserPresence=" + mUserPresence +
                '}';
    }
}
