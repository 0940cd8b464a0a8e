/*
 * Reads a delay element in the urn:xmpp:delay namespace and exposes its stamp attribute.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.SimpleElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Delay extends SimpleElvavoExtension {
    
    public Delay(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @Override
    public String getElementName() {
        return MessageElementType.XMPP_DELAY.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.XMPP_DELAY.getNamespace();
    }

    @Override
    @Nonnull
    protected String getAttributeName() {
        // Names the attribute whose value getStamp returns through getAttributeValue.
        return "stamp";
    }
    
    /**
     * Returns the stamp exactly as received; no conversion to a date is done here.
     */
    public String getStamp() {
        return getAttributeValue();
    }

}
