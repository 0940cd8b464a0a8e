/*
 * Converts an ElvavoMessage into a Smack Message carrying its id, recipient, body, chat type,
 * thread, subject and extensions. Fields are copied from the message's stored data first, and then
 * the receipt rule and the extensions are applied on top.
 */
package com.elvavo.chat.muc;

import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.DBChatMessage;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;

public class ElvavoMessageSerializer {

    public Message toXML(ElvavoMessage elvavoMessage) {
        Message message = new Message();
        message.setPacketID(elvavoMessage.getMessageId());
        this.applyChatMessageFields(elvavoMessage.getData(), message);
        // This must run after applyChatMessageFields, which always sets a type; set earlier, the
        // type would be overwritten.
        if (elvavoMessage.isReceipt()) {
            message.setType(Message.Type.normal);// All receipt messages should be normal message
        }
        // Smack 4.0.7's Message has no creation date to set; the server stamps the message.
        message.setSubject(elvavoMessage.getSubject());
        for (PacketExtension packet : elvavoMessage.getExtensions()) {
            message.addExtension(packet);
        }
        return message;
    }

    private void applyChatMessageFields(DBChatMessage messageData,
                                        Message message) {
        final String recipientId = messageData.getRecipientID();
        final String body = messageData.getBody();
        final ElvavoChatType roomType = messageData.getRoomType();
        // A message with no room type is serialized as NATIVE, which gives a plain chat message
        // with no thread.
        final ElvavoChatType chatType = roomType == null ? ElvavoChatType.NATIVE : roomType;
        final String threadId = messageData.getRoomId();
        // A null recipient or body leaves the Smack field unset rather than setting it to null.
        if (recipientId != null) {
            message.setTo(recipientId);
        }
        if (body != null) {
            message.setBody(body);
        }
        switch (chatType) {
            case NATIVE:
            default:
                message.setType(Message.Type.chat);
                break;
            // Group messages use the groupchat type with the room id as thread. CUSTOM rooms keep
            // the chat type but still carry the room id as thread.
            case GROUP:
                message.setType(Message.Type.groupchat);
                message.setThread(threadId);
                break;
            case CUSTOM:
                message.setType(Message.Type.chat);
                message.setThread(threadId);
                break;
        }
    }
}
