/*
 * Declares the presence operations. These are presence-change listeners, stored presence lookup by
 * jid, an asynchronous last-seen query answered through LastSeenCallback with one of four states,
 * and reset.
 */
package com.elvavo.connect;

import com.elvavo.connect.listener.IElvavoPresenceListener;
import com.elvavo.roster.ElvavoPresenceStorage;

import java.util.Date;

public interface ElvavoPresenceManager {

    public interface LastSeenCallback {
        public enum LastSeenState {
            ONLINE,
            NEVER_SEEN,
            LAST_SEEN,
            ERROR,
        }

        void lastSeen(Date timestamp, LastSeenState reason);
    }

    void addPresenceListener(IElvavoPresenceListener listener);
    boolean removePresenceListener(IElvavoPresenceListener listener);

    ElvavoPresenceStorage.StoredPresence getPresence(String jid);

    int getLastSeen(String jid, LastSeenCallback callback);

    void reset();
}
