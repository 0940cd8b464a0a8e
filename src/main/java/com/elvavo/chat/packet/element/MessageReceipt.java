package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A receipt element (received / displayed) or a receipt request, in the client (urn:xmpp:receipts)
 * or server namespaces; its type decides the name and namespace. id is the message the receipt is
 * for.
 */
public class MessageReceipt extends BaseElvavoExtension {

    private final MessageElementType type;
    private String id;

    public MessageReceipt(MessageElementType type) {
        this(type, (String) null);
    }

    public MessageReceipt(MessageElementType type, String id) {
        this.type = type;
        this.id = id;
    }

    public MessageReceipt(MessageElementType type, XmlPullParser parser) throws XmlPullParserException, IOException {
        this.type = type;
        parseXML(parser);
    }

    @Override
    public String getElementName() {
        return type.getName();
    }

    @Override
    public String getNamespace() {
        return type.getNamespace();
    }

    public MessageElementType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    @Override
    public CharSequence toXML() {
        return new XmlStringBuilder().halfOpenElement(getElementName()).xmlnsAttribute(getNamespace())
                .optAttribute("id", id).closeEmptyElement();
    }

    @Override
    protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {
        if (getElementName().equalsIgnoreCase(elementName)) {
            id = parser.getAttributeValue(null, "id");
        }
    }
}
