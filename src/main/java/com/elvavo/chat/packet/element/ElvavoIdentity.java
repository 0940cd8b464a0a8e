package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;
import com.elvavo.chat.room.ElvavoChatType;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The kind of chat the sender writes from: &lt;identity xmlns='urn:elvavo:identity' type='NATIVE'/&gt;,
 * type being an ElvavoChatType name. A missing or unknown type reads as NATIVE.
 */
public class ElvavoIdentity extends BaseElvavoExtension {

    private ElvavoChatType type = ElvavoChatType.NATIVE;

    public ElvavoIdentity() {
    }

    public ElvavoIdentity(XmlPullParser parser) throws XmlPullParserException, IOException {
        parseXML(parser);
    }

    @Override
    public String getElementName() {
        return MessageElementType.ELVAVO_IDENTITY.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.ELVAVO_IDENTITY.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        return new XmlStringBuilder().halfOpenElement(getElementName()).xmlnsAttribute(getNamespace())
                .attribute("type", type).closeEmptyElement();
    }

    @Override
    protected void parseElement(String elementName, XmlPullParser parser) {
        if (getElementName().equalsIgnoreCase(elementName)) {
            String value = parser.getAttributeValue(null, "type");
            type = ElvavoChatType.NATIVE;
            if (value != null) {
                try {
                    type = ElvavoChatType.valueOf(value.toUpperCase(java.util.Locale.US));
                } catch (IllegalArgumentException e) {
                    type = ElvavoChatType.NATIVE;
                }
            }
        }
    }

    public ElvavoChatType getType() {
        return type;
    }
}
