package com.elvavo.chat.packet;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.packet.element.GroupKick;

import javax.annotation.Nonnull;

/**
 * GroupKickRequest is the iq packet to kick a user from a group e.g. kick a guest from group
 *
 */
public class GroupKickRequest extends ElvavoIQ {
    /**
     * Always sent as a SET. The child XML comes entirely from GroupKick.
     */
    private GroupKick groupKick;

    public GroupKickRequest(@Nonnull GroupKick groupKick) {
        this.setType(Type.SET);
        this.groupKick = groupKick;
    }

    @Override
    public String getChildElementXML() {
        return groupKick.toXML().toString();
    }
}
