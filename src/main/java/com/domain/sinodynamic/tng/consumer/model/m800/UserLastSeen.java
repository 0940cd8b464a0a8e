package com.domain.sinodynamic.tng.consumer.model.m800;

import java.util.Date;

/**
 * A user's presence and, when offline, when they were last seen.
 */
public class UserLastSeen {
    private final UserPresence userPresence;
    private final Date lastSeen;

    public UserLastSeen(UserPresence userPresence, Date lastSeen) {
        this.userPresence = userPresence;
        this.lastSeen = lastSeen;
    }

    public UserPresence getUserPresence() {
        return userPresence;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    @Override
    public String toString() {
        return "UserLastSeen{userPresence=" + userPresence + ", lastSeen=" + lastSeen + '}';
    }
}
