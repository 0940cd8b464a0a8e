/*
 * Reads an incoming GROUP_LEFT element into a set of ChatMember objects, one per member child
 * matched by name without regard to case. Instances are built only from a parser, and other
 * children are ignored.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupLeft extends BaseElvavoExtension {
    /**
     * Empty rather than null when no member child appears; members that are equal under
     * ChatMember's equality are kept once.
     */
    private Set<ChatMember> members = new HashSet<>();

    public GroupLeft(XmlPullParser parser) throws XmlPullParserException, IOException {
        this.parseXML(parser);
    }

    @Override
    public String getElementName() {
        return MessageElementType.GROUP_LEFT.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.GROUP_LEFT.getNamespace();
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
        }
    }

    public Set<ChatMember> getMembers() {
        return members;
    }
}
