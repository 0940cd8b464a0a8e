/*
 * Parses the archive reply to a summary ("list") or record ("retrieve") request into Interaction
 * objects plus an optional result-set paging element.
 */
package com.elvavo.chat.packet;

import android.support.annotation.NonNull;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.extension.SetExtension;
import com.elvavo.chat.packet.element.Interaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FetchChatRoomIMResponse extends ElvavoIQ {
    private SetExtension set;
    /**
     * Starts empty and is never reassigned, so a reply without interactions yields an empty list
     * rather than null.
     */
    private List<Interaction> interactions = new ArrayList<>();

    /**
     * Every "interaction" start tag adds one Interaction, in document order. A later "set" element
     * replaces an earlier one. The loop ends only at a closing "list" or "retrieve" tag or at end of document.
     */
    FetchChatRoomIMResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (true) {
            final int eventType = parser.getEventType();
            if (eventType == XmlPullParser.START_TAG) {
                final String elementName = parser.getName();
                if (MessageElementType.INTERACTION.getName().equalsIgnoreCase(elementName)) {
                    // Interaction and SetExtension read from the same parser, and the loop then
                    // advances from whatever event they leave it on.
                    interactions.add(new Interaction(parser));
                } else if ("set".equalsIgnoreCase(elementName)) {
                    set = new SetExtension(parser);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (ElvavoChatIQType.CHAT_ROOM_SUMMARY.getName().equalsIgnoreCase(parser.getName())
                        || ElvavoChatIQType.CHAT_ROOM_RECORD.getName().equalsIgnoreCase(parser.getName())) {
                    break;
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }

            parser.next();
        }
    }

    @NonNull
    public List<Interaction> getInteractions() {
        // Returns the field itself, so changes a caller makes to the list show in this response.
        return interactions;
    }

    /**
     * Null when the reply carried no set element.
     */
    public SetExtension getSet() {
        return set;
    }
}
