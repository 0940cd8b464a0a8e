package com.elvavo.connect.listener;

import com.elvavo.channel.packet.ElvavoPresence;

/**
 * Called once for each single-buddy presence change.
 */
public interface IElvavoPresenceListener {
    /**
     * Notifies the change of presence.
     *
     * @param presence - The new presence with updated status of one buddy.
     */
    void onPresenceChanged(ElvavoPresence presence);
}
