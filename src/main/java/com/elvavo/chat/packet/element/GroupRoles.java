package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The group members whose role changed, each with its new role:
 * &lt;roles xmlns='urn:elvavo:group'&gt;&lt;member jid='…' role='1'/&gt;…&lt;/roles&gt;.
 */
public class GroupRoles extends BaseElvavoExtension {

    private final Set<ChatMember> members = new HashSet<>();

    public GroupRoles(XmlPullParser parser) throws XmlPullParserException, IOException {
        parseXML(parser);
    }

    @Override
    public String getElementName() {
        return MessageElementType.GROUP_ROLES.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.GROUP_ROLES.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder().halfOpenElement(getElementName()).xmlnsAttribute(getNamespace())
                .rightAngelBracket();
        for (ChatMember member : members) {
            xml.append(member.toXML());
        }
        return xml.closeElement(getElementName());
    }

    @Override
    protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {
        if (MessageElementType.GROUP_MEMBER.getName().equalsIgnoreCase(elementName)) {
            members.add(new ChatMember(parser));
        }
    }

    public Set<ChatMember> getMembers() {
        return members;
    }
}
