/*
 * Describes what a message sender needs from its chat room: the owner and recipient identifiers,
 * stored room data and chat type, feature flags, and a hook called before a message is inserted.
 */
package com.elvavo.chat.outgoing;

import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.DBChatRoom;

public interface MessageSenderChatRoom {

    public boolean shouldAddClientReceiptRequest();

    public boolean isMessageContentSupported(MessageSender.MessageAdapter message);

    public String getOwnerJid();

    public String getRecipientId();

    public void onPrepareInsertMessage(ElvavoMessage elvavoMessage);

    public DBChatRoom getData();

    public String getRoomId();

    public ElvavoChatType getType();

    public boolean canUseNickName();

}
