/*
 * Presence "note" element in its own namespace that carries a single value and no named attribute;
 * the value is given at construction or parsed, and getNote returns it.
 */
package com.elvavo.channel.packet.extension;

import java.io.IOException;

import javax.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NoteExtension extends SimpleElvavoExtension {
    public static final String ELEMENT_NAME = "note";
    public static final String NAMESPACE = "urn:elvavo:xmpp:presence:note";

    public NoteExtension(final @Nullable String note) {
        // The cast picks the superclass constructor that takes a String attribute name, passed
        // here as null.
        super((String) null, note);
    }

    public NoteExtension(final XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @Nullable
    @Override
    protected String getAttributeName() {
        return null;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public String getNote() {
        return getValue();
    }
}
