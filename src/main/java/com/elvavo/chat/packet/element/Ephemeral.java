/*
 * Carries one ttl number as the text value of a ttl attribute, read back as an int by getTtl.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.SimpleElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;

import javax.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Ephemeral extends SimpleElvavoExtension {
    /**
     * The int is stored as its decimal string, so 30 becomes "30".
     */
    public Ephemeral(int ttl) {
        super(String.valueOf(ttl), null);
    }

    public Ephemeral(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @Override
    public String getElementName() {
        return MessageElementType.EPHEMERAL.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.EPHEMERAL.getNamespace();
    }

    @Override
    @Nullable
    protected String getAttributeName() {
        return "ttl";
    }

    /**
     * Returns -1 when the value is absent or not an integer. "30" gives 30, while "abc" or null
     * throws inside the try and leaves -1.
     */
    public int getTtl() {
        int ttl = -1;
        try {
            ttl = Integer.valueOf(this.getAttributeValue());
        } catch (Exception e) {
            //ignore and return invalid value
        }
        return ttl;
    }
}
