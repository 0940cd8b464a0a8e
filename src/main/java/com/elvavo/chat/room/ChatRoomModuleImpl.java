/*
 * Builds and holds one instance of each chat room collaborator, creating most of them here and
 * taking the scheduler and logger from the given ChatModule. Construction order matters: the
 * database context and DbObjectProvider are created before the error handler and
 * SendMessageDbManager that take them. The outgoing message module is built last because it
 * receives this object and may read its getters. There are no setters, so after construction the
 * fields are only read through the getters.
 */
package com.elvavo.chat.room;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.chat.ChatModule;
import com.elvavo.chat.message.ElvavoMessageBuilder;
import com.elvavo.chat.outgoing.OutgoingMessageModule;
import com.elvavo.chat.outgoing.OutgoingMessageModuleImpl;
import com.elvavo.chat.outgoing.util.DbObjectProvider;
import com.elvavo.chat.outgoing.util.DeliverMessageErrorHandler;
import com.elvavo.chat.outgoing.util.OutgoingMessageServiceManager;
import com.elvavo.chat.outgoing.util.OutgoingMessageServiceManagerImpl;
import com.elvavo.chat.outgoing.util.SendMessageDbManager;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.filetransfer.FileUpload;
import com.elvavo.filetransfer.M800MessageFileManager;
import com.elvavo.json.ElvavoJson;
import com.elvavo.utils.Logger;
import com.elvavo.utils.ElvavoScheduler;

import javax.annotation.Nullable;

class ChatRoomModuleImpl implements ChatRoomModule {

    private ManagedObjectContext context;
    private ElvavoMessageBuilder messageBuilder;
    private ObjectMapper mapper;
    private ElvavoChatRoom.ChatRoomHelper roomHelper;
    private ElvavoScheduler scheduler;
    private DbObjectProvider dbObjectProvider;
    private OutgoingMessageServiceManager messageServiceManager;
    private OutgoingMessageServiceManager.OnDeliverErrorListener onDeliverErrorListener;
    private SendMessageDbManager dbManager;
    private M800MessageFileManager messageFileManager;
    private Logger logger;
    private FileUpload fileUpload;

    private OutgoingMessageModule outgoingMessageModule;

    /**
     * The connection may be null; then the service manager receives null and fileUpload stays
     * unset.
     */
    ChatRoomModuleImpl(@Nullable IElvavoConnect connect, ChatModule chatModule) {
        context = new ManagedObjectContext();
        messageBuilder = new ElvavoMessageBuilder();
        mapper = ElvavoJson.objectMapperWithNonNull();
        roomHelper = new DefaultChatRoomHelper();
        scheduler = chatModule.getScheduler();
        dbObjectProvider = new DbObjectProvider();
        messageServiceManager = new OutgoingMessageServiceManagerImpl(connect);
        // Uses the same context and DbObjectProvider as dbManager below, so delivery error
        // handling and sending work against one database context.
        onDeliverErrorListener = new DeliverMessageErrorHandler(dbObjectProvider, context);
        dbManager = new SendMessageDbManager(context, dbObjectProvider);
        // Obtained from the static getInstance accessor instead of being constructed for each
        // module.
        messageFileManager = M800MessageFileManager.getInstance();
        logger = chatModule.getLogger();
        if (connect != null) {
            fileUpload = connect.getFileUploader();
        }

        // This is passed from inside the constructor, so every field above is assigned first; the
        // new module then sees them set if it reads them during its own construction.
        outgoingMessageModule = new OutgoingMessageModuleImpl(this, chatModule);
    }

    @Override
    public ManagedObjectContext getContext() {
        return context;
    }

    @Override
    public ElvavoMessageBuilder getMessageBuilder() {
        return messageBuilder;
    }

    @Override
    public ObjectMapper getMapper() {
        return mapper;
    }

    @Override
    public ElvavoChatRoom.ChatRoomHelper getRoomHelper() {
        return roomHelper;
    }

    @Override
    public ElvavoScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public OutgoingMessageModule getOutgoingMessageModule() {
        return outgoingMessageModule;
    }

    @Override
    public OutgoingMessageServiceManager getMessageServiceManager() {
        return messageServiceManager;
    }

    @Override
    public SendMessageDbManager getDbManager() {
        return dbManager;
    }

    @Override
    public OutgoingMessageServiceManager.OnDeliverErrorListener getOnDeliverErrorListener() {
        return onDeliverErrorListener;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public DbObjectProvider getDbObjectProvider() {
        return dbObjectProvider;
    }

    /**
     * Returns null when the module was built without a connection.
     */
    @Override
    public FileUpload getFileUpload() {
        return fileUpload;
    }

    @Override
    public M800MessageFileManager getMessageFileManager() {
        return messageFileManager;
    }
}
