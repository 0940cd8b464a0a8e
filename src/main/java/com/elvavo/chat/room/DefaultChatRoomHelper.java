/*
 * Supplies the room helper operations without holding any state. Each call forwards its arguments,
 * including the caller's context, to static database and configuration accessors, so every result
 * comes from them.
 */
package com.elvavo.chat.room;

import com.elvavo.chat.ChatConstant;
import com.elvavo.connect.impl.ClientPreferences;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;

import java.util.List;

/**
 * Default ChatRoomHelper. Each method delegates to ManagedObjectFactory, ElvavoDatabase,
 * ChatConstant or ClientPreferences.
 */
class DefaultChatRoomHelper implements ElvavoChatRoom.ChatRoomHelper {

    @Override
    public DBChatMessage getDBChatMessage(String messageId,  ManagedObjectContext context) {
        return ManagedObjectFactory.ChatMessage.getMessageWithId(messageId, false,  context);
    }

    @Override
    public DBChatParticipant getDBChatParticipant(String memberJid, String roomId, boolean allowCreation,  ManagedObjectContext context) {
        return ManagedObjectFactory.ChatParticipant.getParticipantWithJid(memberJid, roomId, allowCreation,  context);
    }

    @Override
    public List<DBChatParticipant> getDBChatParticipants(String roomId,  ManagedObjectContext context) {
        return ManagedObjectFactory.ChatParticipant.getParticipantsWithRoomId(roomId, context);
    }

    @Override
    public List<DBChatParticipant> getDBChatParticipants(String roomId, List<String> memberJids,  ManagedObjectContext context) {
        return ManagedObjectFactory.ChatParticipant.getParticipantsWithRoomId(roomId, memberJids, context);
    }

    @Override
    public String getCurrentUserJid() {
        return ElvavoDatabase.User.getUserJid();
    }

    @Override
    public boolean isDisplayReceiptEnabled(ElvavoChatType chatType) {
        // True only when the chat type supports displayed receipts and the client preference has
        // not disabled them. For example, a supporting type with the preference set to true gives
        // false.
        return chatType.supportDisplayedReceipt() && !ClientPreferences.DisplayedReceiptDisabled.booleanValue();
    }

    @Override
    public String getSystemMulticastJid() {
        return ChatConstant.getSystemMulticastJid();
    }

    @Override
    public String getSMSCarrier() {
        return ChatConstant.getSMSCarrier();
    }

    @Override
    public void setProperty(String type, String extra, String name, String value) {
        ManagedObjectFactory.Attribute.setAttribute(type, name, extra, value);
    }

    @Override
    public String getProperty(String type, String extra, String name) {
        return ManagedObjectFactory.Attribute.getAttribute(type, name, extra);
    }
}
