/*
 * Reads an incoming GROUP_JOINED element into a set of ChatMember objects and one ChatGroup. Each
 * is parsed by its own class from the matching child element, with names matched without regard to
 * case. Instances are built only from a parser.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupJoined extends BaseElvavoExtension {
    private Set<ChatMember> members = new HashSet<>();
    /**
     * Stays null when no group child is present; a later group child replaces an earlier one.
     */
    private ChatGroup group;

    public GroupJoined(XmlPullParser parser) throws XmlPullParserException, IOException {
        this.parseXML(parser);
    }

    @Override
    public String getElementName() {
        return MessageElementType.GROUP_JOINED.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.GROUP_JOINED.getNamespace();
    }

    // Incoming only; never serialized
    @Override
    public CharSequence toXML() {
        return null;
    }

    @Override
    protected void parseElement(String name, XmlPullParser parser) throws XmlPullParserException, IOException {
        if (MessageElementType.GROUP_MEMBER.getName().equalsIgnoreCase(name)) {
            members.add(new ChatMember(parser));
        } else if (MessageElementType.GROUP.getName().equalsIgnoreCase(name)) {
            this.group = new ChatGroup(parser);
        }
    }

    public ChatGroup getGroup() {
        return group;
    }

    /**
     * Returns the live set, so changes made by the caller affect this object.
     */
    public Set<ChatMember> getMembers() {
        return members;
    }
}
