/*
 * Wraps a joined element in its own generic namespace that carries a JSON payload and an address
 * attribute, built either from a parser or from an address and a JSON string.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.SimpleElvavoJsonExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;

import javax.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CustomJoined extends SimpleElvavoJsonExtension {

    public CustomJoined(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }
    
    public CustomJoined(@Nullable final String address, @Nullable final String joinedJson) {
        super(address, joinedJson);
    }

    @Override
    public String getElementName() {
        return MessageElementType.CUSTOM_JOINED.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.CUSTOM_JOINED.getNamespace();
    }

    @Override
    @Nullable
    protected String getAttributeName() {
        return "address";
    }
    
    /**
     * Returns the address attribute, which is null when the object was built with a null address.
     */
    public String getJid() {
        return getAttributeValue();
    }
}
