/*
 * Turns incoming IQ child elements into this package's response classes. register installs one
 * shared instance with Smack's ProviderManager for every name and namespace pair in
 * ElvavoChatIQType. parseIQ then maps the parser's current element back to its type and hands the
 * parser to the matching response constructor, which consumes the element.
 */
package com.elvavo.chat.packet;

import com.elvavo.channel.packet.ElvavoIQ;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class ElvavoChatIQProvider implements IQProvider {
    public static void register() {
        final ElvavoChatIQProvider provider = new ElvavoChatIQProvider();

        for (ElvavoChatIQType type : ElvavoChatIQType.values()) {
            ProviderManager.addIQProvider(type.getName(), type.getNamespace(), provider);
        }
    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        ElvavoIQ iq = null;
        // A null lookup result, or a type with no case below such as GROUP_CREATE or
        // MEMBERSHIP_V2_PAGING, leaves iq null, so null is returned.
        final ElvavoChatIQType type = ElvavoChatIQType.fromString(parser.getName(), parser.getNamespace());
        if (type != null) {
            switch (type) {
                case GROUP:
                    iq = new GroupResponse(parser);
                    break;
                case GROUP_QUERY:
                    iq = new GroupInfoResponse(parser);
                    break;
                case MEMBERSHIP:
                    iq = new GroupMembershipResponse(parser);
                    break;
                // Both archive replies, "list" and "retrieve", go to one parser that stops at
                // either closing tag.
                case CHAT_ROOM_SUMMARY:
                case CHAT_ROOM_RECORD:
                    iq = new FetchChatRoomIMResponse(parser);
                    break;
                case DELETE_CHAT_ROOM:
                    iq = new DeleteConversationResponse(parser);
                    break;
            }
        }

        return iq;
    }
}
