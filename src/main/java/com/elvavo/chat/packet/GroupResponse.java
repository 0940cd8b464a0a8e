/*
 * Parses the reply to group actions by reading the id and version attributes of a "group" element
 * in the jabber:client namespace. The constructor walks the parser from its current event and
 * stops at the closing group tag or at end of document.
 */
package com.elvavo.chat.packet;

import com.elvavo.channel.packet.ElvavoIQ;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * GroupResponse is the iq packet used to respond to group related actions e.g. invite a user, kicking a user, etc
 *
 */
public class GroupResponse extends ElvavoIQ {
    private String id;
    /**
     * Stays 0 when no group element is seen.
     */
    private long version;

    public GroupResponse(final XmlPullParser parser) throws XmlPullParserException, IOException {
        while (true) {
            final int eventType = parser.getEventType();
            if (eventType == XmlPullParser.START_TAG) {
                final String elementName = parser.getName();
                if (ElvavoChatIQType.GROUP.getName().equalsIgnoreCase(elementName)) {
                    id = parser.getAttributeValue(null, "id");

                    String versionValue = parser.getAttributeValue(null, "version");
                    try {
                        // A missing or non-numeric version becomes -1, because Long.parseLong
                        // throws NumberFormatException for null as well as for text such as "v3".
                        version = Long.parseLong(versionValue);
                    } catch (NumberFormatException e) {
                        version = -1;
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (ElvavoChatIQType.GROUP.getName().equalsIgnoreCase(parser.getName())) {
                    break;
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }

            parser.next();
        }
    }

    public String getId() {
        return id;
    }

    public long getVersion() {
        return version;
    }
}
