/*
 * Declares the collaborators a chat room works with: database context, message building and JSON
 * mapping, scheduling, outgoing-message delivery and persistence, logging, and file transfer.
 * Implementations hand them out through getters, so room code reaches all of them through one
 * object instead of creating each itself.
 */
package com.elvavo.chat.room;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.chat.message.ElvavoMessageBuilder;
import com.elvavo.chat.outgoing.OutgoingMessageModule;
import com.elvavo.chat.outgoing.util.DbObjectProvider;
import com.elvavo.chat.outgoing.util.OutgoingMessageServiceManager;
import com.elvavo.chat.outgoing.util.SendMessageDbManager;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.filetransfer.FileUpload;
import com.elvavo.filetransfer.M800MessageFileManager;
import com.elvavo.utils.Logger;
import com.elvavo.utils.ElvavoScheduler;

public interface ChatRoomModule {

    ManagedObjectContext getContext();

    ElvavoMessageBuilder getMessageBuilder();

    ObjectMapper getMapper();

    ElvavoChatRoom.ChatRoomHelper getRoomHelper();

    ElvavoScheduler getScheduler();

    DbObjectProvider getDbObjectProvider();

    OutgoingMessageModule getOutgoingMessageModule();

    OutgoingMessageServiceManager getMessageServiceManager();

    SendMessageDbManager getDbManager();

    OutgoingMessageServiceManager.OnDeliverErrorListener getOnDeliverErrorListener();

    Logger getLogger();

    /**
     * ChatRoomModuleImpl returns null here when it was built without a connection, so callers
     * should check before uploading.
     */
    FileUpload getFileUpload();

    M800MessageFileManager getMessageFileManager();
}
