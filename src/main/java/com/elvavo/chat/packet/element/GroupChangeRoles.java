/*
 * Builds a group element with an id attribute and one child per ChatMember, each written by the
 * member's own toXML. It has no parser constructor, so instances are assembled in code.
 * GroupInvite and GroupKick reuse it under different element names.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupChangeRoles extends BaseElvavoExtension {
    /**
     * A HashSet, so members are written in no fixed order and duplicates are dropped according to
     * ChatMember's equality.
     */
    private Set<ChatMember> members = new HashSet<>();
    private String groupId;

    public GroupChangeRoles(String groupId) {
        this.groupId = groupId;
    }

    @Override
    public String getElementName() {
        return MessageElementType.GROUP_CHANGE_ROLES.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.GROUP_CHANGE_ROLES.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder()
                .halfOpenElement(this.getElementName())
                .xmlnsAttribute(this.getNamespace())
                .attribute("id", this.groupId)
                .rightAngelBracket();

        for (ChatMember member : members) {
            xml.append(member.toXML());
        }

        xml.closeElement(this.getElementName());
        return xml;
    }

    @Override
    protected void parseElement(String name, XmlPullParser parser) throws XmlPullParserException, IOException {
        // Outgoing only; nothing to parse
    }

    public void addMember(ChatMember chatMember) {
        this.members.add(chatMember);
    }

    /**
     * Adds every given member; passing a null set makes addAll throw NullPointerException.
     */
    public void addMembers(Set<ChatMember> chatMembers) {
        this.members.addAll(chatMembers);
    }
}
