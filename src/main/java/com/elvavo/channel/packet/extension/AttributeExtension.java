/*
 * Extension for an "attribute" element with no namespace, built either from a name and value or by
 * parsing, with SimpleElvavoExtension holding the data.
 */
package com.elvavo.channel.packet.extension;

import java.io.IOException;

import javax.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AttributeExtension extends SimpleElvavoExtension {
    public static final String ELEMENT_NAME = "attribute";
    private static final String NAMESPACE = null;

    public AttributeExtension(final String attributeName, final String value) {
        super(attributeName, value);
    }

    public AttributeExtension(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Nullable
    @Override
    protected String getAttributeName() {
        // Tells SimpleElvavoExtension to use an XML attribute called "name"; getName reads that
        // attribute's value back through getAttributeValue.
        return "name";
    }

    public String getName() {
        return getAttributeValue();
    }
}
