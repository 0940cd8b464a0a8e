package com.elvavo.chat.packet;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.packet.element.GroupInvite;

import javax.annotation.Nonnull;

/**
 * GroupInviteRequest is the iq packet necessary to invite a user to a group
 *
 */
public class GroupInviteRequest extends ElvavoIQ {
    /**
     * Always sent as a SET. The child XML comes entirely from GroupInvite.
     */
    private GroupInvite groupInvite;

    public GroupInviteRequest(@Nonnull GroupInvite groupInvite) {
        this.setType(Type.SET);
        this.groupInvite = groupInvite;
    }

    @Override
    public String getChildElementXML() {
        return groupInvite.toXML().toString();
    }
}
