/*
 * Builds a request for the groups a user belongs to, in one of two forms. The schema constructor
 * sends an empty "membership" element with a schema attribute. The paging constructor sends a
 * jabber:iq:search "query" element wrapping a set element. Whether paging is null decides which
 * form getChildElementXML writes.
 */
package com.elvavo.chat.packet;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.extension.SetExtension;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * GroupMembershipRequest is the iq packet used to retrieve list of groups a user participates
 *
 */
public class GroupMembershipRequest extends ElvavoIQ {
    private Schema schema;
    private SetExtension paging;

    /**
     * Leaves the type, the recipient and paging at their defaults, so even Schema.v2 produces the
     * membership form here.
     */
    public GroupMembershipRequest(@Nonnull Schema schemaVersion) {
        this.schema = schemaVersion;
    }

    /**
     * Paging form. It is always a v2 SET addressed to "groups.elvavo.com", and its pages start
     * after the given group id.
     */
    public GroupMembershipRequest(@Nonnegative int pageSize, @Nullable String afterGroupId) {
        setType(Type.SET);
        setTo("groups.elvavo.com");
        this.schema = Schema.v2;
        paging = new SetExtension(pageSize);
        paging.setAfter(afterGroupId);
    }

    @Override
    public String getChildElementXML() {
        if (paging == null) {
            return new XmlStringBuilder()
                    .halfOpenElement(ElvavoChatIQType.MEMBERSHIP.getName())
                    .xmlnsAttribute(ElvavoChatIQType.MEMBERSHIP.getNamespace())
                    .attribute("schema", this.schema)
                    .closeEmptyElement()
                    .toString();
        } else {
            return new XmlStringBuilder()
                    .halfOpenElement(ElvavoChatIQType.MEMBERSHIP_V2_PAGING.getName())
                    .xmlnsAttribute(ElvavoChatIQType.MEMBERSHIP_V2_PAGING.getNamespace())
                    .rightAngelBracket()
                    .append(paging.toXML())
                    .closeElement(ElvavoChatIQType.MEMBERSHIP_V2_PAGING.getName())
                    .toString();
        }
    }

    public enum Schema {
        v1,
        v2
    }
}
