/*
 * Callbacks for message views: incoming and outgoing chat messages, each tagged with a
 * MessageEvent; media or SMS view changes; and chat state updates for each user in a room.
 */
package com.elvavo.connect.object;

import com.elvavo.chat.packet.element.ChatState;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBMediaItem;
import com.elvavo.database.DBSmsMessage;

public interface IMessageViewListener {
    enum MessageEvent {
        Normal,
        StatusChanged,
        ChatStateChanged,
    }

    void onIncomingMessage(DBChatMessage message, MessageEvent event);

    void onOutgoingMessage(DBChatMessage message, MessageEvent event);

    void onMessageViewChanged(DBMediaItem messages, DBSmsMessage smsMessage);

    void onChatStateUpdated(String roomId, String user, ChatState newChatState);
}
