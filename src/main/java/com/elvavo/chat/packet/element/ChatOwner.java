package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The owner of a group: &lt;owner jid='…'/&gt; inside a group element.
 */
public class ChatOwner extends BaseElvavoExtension {

    private String jid;

    public ChatOwner(XmlPullParser parser) throws XmlPullParserException, IOException {
        parseXML(parser);
    }

    @Override
    public String getElementName() {
        return MessageElementType.GROUP_OWNER.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.GROUP_OWNER.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        return new XmlStringBuilder().halfOpenElement(getElementName()).optAttribute("jid", jid).closeEmptyElement();
    }

    @Override
    protected void parseElement(String elementName, XmlPullParser parser) {
        if (getElementName().equalsIgnoreCase(elementName)) {
            jid = parser.getAttributeValue(null, "jid");
        }
    }

    public String getJid() {
        return jid;
    }
}
