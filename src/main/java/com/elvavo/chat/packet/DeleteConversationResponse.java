/*
 * Parses the server's reply to a delete request and keeps the "with" attribute of its "delete"
 * element. The constructor walks the pull parser from its current event, reads "with" at the
 * opening delete tag and stops at the matching closing tag or at end of document, so the parser is
 * left on that closing tag.
 */
package com.elvavo.chat.packet;

import com.elvavo.channel.packet.ElvavoIQ;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeleteConversationResponse extends ElvavoIQ {
    private String with;

    DeleteConversationResponse(final XmlPullParser parser) throws XmlPullParserException, IOException {
        while (true) {
            final int eventType = parser.getEventType();
            if (eventType == XmlPullParser.START_TAG) {
                final String elementName = parser.getName();
                // Names are compared ignoring case; a second delete start tag would overwrite the
                // earlier value.
                if (ElvavoChatIQType.DELETE_CHAT_ROOM.getName().equalsIgnoreCase(elementName)) {
                    with = parser.getAttributeValue(null, "with");
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (ElvavoChatIQType.DELETE_CHAT_ROOM.getName().equalsIgnoreCase(parser.getName())) {
                    break;
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }

            parser.next();
        }
    }

    public String getWith() {
        return with;
    }
}
