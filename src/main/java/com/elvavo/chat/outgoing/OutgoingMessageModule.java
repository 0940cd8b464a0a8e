/*
 * Lists the shared helpers that outgoing message senders draw on: database and service managers,
 * file, image and preview tools, executors and JSON mapping. It also works as a factory, because
 * its create methods build senders bound to a given chat room. The wrapper it creates builds the
 * file, ephemeral and simple senders from this same module.
 */
package com.elvavo.chat.outgoing;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.chat.message.CommonMessageContentTypeMatcher;
import com.elvavo.chat.message.ElvavoMessageBuilder;
import com.elvavo.chat.outgoing.ephemeral.EphemeralMessageSender;
import com.elvavo.chat.outgoing.file.FileConfigs;
import com.elvavo.chat.outgoing.file.FileFactory;
import com.elvavo.chat.outgoing.file.FileMessageSender;
import com.elvavo.chat.outgoing.simple.SimpleMessageSender;
import com.elvavo.chat.outgoing.util.DbObjectProvider;
import com.elvavo.chat.outgoing.util.MediaDataRetriverFactory;
import com.elvavo.chat.outgoing.util.MimeTypeRetriver;
import com.elvavo.chat.outgoing.util.OutgoingMessageServiceManager;
import com.elvavo.chat.outgoing.util.PreviewImageGeneratorProvider;
import com.elvavo.chat.outgoing.util.SendMessageDbManager;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.filetransfer.FileUpload;
import com.elvavo.filetransfer.M800ImageCacheManager;
import com.elvavo.filetransfer.M800MessageFileManager;
import com.elvavo.utils.Logger;
import com.elvavo.utils.M800BitmapHelper;
import com.elvavo.utils.ElvavoScheduler;

import java.util.concurrent.Executor;

/**
 * OutgoingMessageModule holds all objects which are used by any class which extend
 * {@link com.elvavo.chat.outgoing.MessageSender}. Having these object encapsulated inside this
 * module makes easier to inject those object to all classes which needed it.
 */
public interface OutgoingMessageModule {

    public ManagedObjectContext getContext();

    public ElvavoMessageBuilder getMessageBuilder();

    public SendMessageDbManager getDbManager();

    public OutgoingMessageServiceManager getMessageServiceManager();

    public OutgoingMessageServiceManager.OnDeliverErrorListener getDeliverErrorListener();

    public ElvavoScheduler getScheduler();

    /**
     * Each create call takes the room the new sender will post into; the wrapper calls the file,
     * ephemeral and simple variants once each from its constructor.
     */
    public SimpleMessageSender createSimpleMessageSender(MessageSenderChatRoom elvavoChatRoom);

    public FileMessageSender createFileMessageSender(MessageSenderChatRoom elvavoChatRoom);

    public EphemeralMessageSender createEmphemeralMessageSender(MessageSenderChatRoom elvavoChatRoom);

    /**
     * Returns the routing sender that picks among the file, ephemeral and simple senders for the
     * room.
     */
    public MessageSenderWrapper createMessageSenderWraper(MessageSenderChatRoom elvavoChatRoom);

    public Logger getLogger();

    public MediaDataRetriverFactory getMediaDataRetriverFactory();

    public MimeTypeRetriver getMimeTypeRetriver();

    public PreviewImageGeneratorProvider getPreviewImageGeneratorProvider();

    public M800BitmapHelper getBitmapHelper();

    /**
     * Source of the default image MIME type and embedded data values.
     */
    public MessageConfigs getMessageConfigs();

    public FileConfigs getFileConfigs();

    public M800MessageFileManager getFileMessageManager();

    public M800ImageCacheManager getImageCacheManager();

    /**
     * Separate executors for processing and for uploading files; in the implementation each is its
     * own single thread.
     */
    public Executor getProcessFileExecutor();

    public Executor getUploadFileExecutor();

    public CommonMessageContentTypeMatcher getCommonMessageContentTypeMatcher();

    public FileFactory getFileFactory();

    public FileUpload getFileUpload();

    public DbObjectProvider getDbObjectProvider();

    public ObjectMapper getObjectMapper();
}
