/*
 * Shared parsing base: the parser constructor walks the extension's XML and hands each start tag
 * to the subclass's parseElement, which fills the subclass's fields. parseXML acts only when the
 * parser sits on an element whose name matches getElementName, ignoring case.
 */
package com.elvavo.channel.packet.extension;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseElvavoExtension implements ElvavoPacketExtension {
    protected BaseElvavoExtension() {
    }

    /**
     * Parsing runs here, before the subclass's field initializers, so a field with an initializer
     * is still null during parsing and is reset afterwards.
     */
    protected BaseElvavoExtension(XmlPullParser parser) throws XmlPullParserException, IOException {
        parseXML(parser);
    }

    @Override
    public void parseXML(final XmlPullParser parser) throws XmlPullParserException, IOException {
        String extensionElementName = getElementName();

        if (extensionElementName.equalsIgnoreCase(parser.getName())) {
            // Keep reading until the end tag of this extension or the end of the document
            int type = parser.getEventType();
            String element = parser.getName();
            for (; ; ) {
                if (type == XmlPullParser.START_TAG) {
                    this.parseElement(element, parser);
                    // parseElement may move the parser, for example to an end tag after reading
                    // text, so the event type is read again.
                    type = parser.getEventType();
                }
                if ((type == XmlPullParser.END_TAG && extensionElementName.equalsIgnoreCase(element)) || type == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                type = parser.next();
                element = parser.getName();
            }
        }
    }

    protected abstract void parseElement(final String elementName, final XmlPullParser parser) throws XmlPullParserException, IOException;
}
