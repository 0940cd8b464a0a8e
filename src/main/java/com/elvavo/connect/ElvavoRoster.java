/*
 * Declares roster operations: querying the roster and a carrier's social roster, listener
 * registration, and the social-roster switch and sync status. It also defines the friend-request
 * direction with its integer codes.
 */
package com.elvavo.connect;

import com.elvavo.connect.listener.IElvavoRosterListener;

public interface ElvavoRoster {

    public enum AddFriendRequestDirection {

        Incoming(0),
        Outgoing(1);

        private final int code;

        AddFriendRequestDirection(int code) {
            this.code = code;
        }

        public int code() {
            return this.code;
        }

        /**
         * Maps 0 to Incoming and 1 to Outgoing. Any other value returns null, so callers decoding
         * a code must handle null.
         */
        public static AddFriendRequestDirection fromCode(int code) {
            if (code == 0) {
                return Incoming;
            } else if (code == 1) {
                return Outgoing;
            }

            return null;
        }
    }

    void queryRoster();

    void querySocialRoster(String carrier);

    void addRosterListener(IElvavoRosterListener listener);

    void removeRosterListener(IElvavoRosterListener listener);

    void setEnableSocialRoster(boolean enable);

    boolean isSocialRosterEnabled();

    boolean isSyncInProgress();
}
