/*
 * Parses the reply to a group info query into one ChatGroup. The constructor reads the id
 * attribute of the "query" element and the group element inside it, stopping at the closing query
 * tag or at end of document. It then stamps that id onto the parsed group.
 */
package com.elvavo.chat.packet;

import android.text.TextUtils;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.packet.element.ChatGroup;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * GroupInfoResponse is the iq packet the system responds to GroupInfoRequest
 *
 */
public class GroupInfoResponse extends ElvavoIQ {

    private ChatGroup group;

    GroupInfoResponse(final XmlPullParser parser) throws XmlPullParserException, IOException {
        setType(Type.RESULT);

        String groupId = null;

        while (true) {
            final int eventType = parser.getEventType();
            if (eventType == XmlPullParser.START_TAG) {
                final String elementName = parser.getName();
                if (ElvavoChatIQType.GROUP_QUERY.getName().equalsIgnoreCase(elementName)) {
                    groupId = parser.getAttributeValue(null, "id");
                } else if (MessageElementType.GROUP.getName().equalsIgnoreCase(elementName)) {
                    group = new ChatGroup(parser);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (ElvavoChatIQType.GROUP_QUERY.getName().equalsIgnoreCase(parser.getName())) {
                    break;
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }

            parser.next();
        }

        // The id from the query element overrides whatever ChatGroup parsed, but only when both a
        // group and a non-empty id were found; with no group element, getGroup returns null.
        if (group != null && !TextUtils.isEmpty(groupId)) {
            group.setGroupId(groupId);
        }
    }

    public ChatGroup getGroup() {
        return group;
    }
}
