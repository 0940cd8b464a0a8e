/*
 * Builds an empty "query" element in the urn:elvavo:group namespace carrying the group id;
 * GroupInfoResponse parses the reply.
 */
package com.elvavo.chat.packet;

import com.elvavo.channel.packet.ElvavoIQ;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * GroupInfoRequest is the iq packet used to retrieve detail information of a group
 *
 */
public class GroupInfoRequest extends ElvavoIQ {
    private String groupId;

    /**
     * No IQ type is set here, so the Smack default type applies.
     */
    public GroupInfoRequest(@Nonnull String groupId) {
        this.groupId = groupId;
    }

    @Override
    public String getChildElementXML() {
        return new XmlStringBuilder()
                .halfOpenElement(ElvavoChatIQType.GROUP_QUERY.getName())
                .xmlnsAttribute(ElvavoChatIQType.GROUP_QUERY.getNamespace())
                .attribute("id", groupId)
                .closeEmptyElement()
                .toString();
    }
}
