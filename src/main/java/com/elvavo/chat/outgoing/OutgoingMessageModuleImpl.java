/*
 * Builds one module from a room-level module and a chat-wide module, then hands out the same
 * objects on every getter call. Shared state such as the scheduler, database manager, message
 * service, logger and JSON mapper comes from the room module. Configuration comes from the chat
 * module, and the image cache, file manager and content matcher come from shared instances. The
 * remaining helpers, four preview generators and two single-thread executors are created new for
 * each module. The sender factory methods pass this module into every sender, so all senders made
 * from one module share these objects.
 */
package com.elvavo.chat.outgoing;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.chat.ChatModule;
import com.elvavo.chat.message.CommonMessageContentTypeMatcher;
import com.elvavo.chat.message.ElvavoMessageBuilder;
import com.elvavo.chat.outgoing.ephemeral.EphemeralMessageSender;
import com.elvavo.chat.outgoing.file.AudioPreviewImageGenerator;
import com.elvavo.chat.outgoing.file.FileConfigs;
import com.elvavo.chat.outgoing.file.FileFactory;
import com.elvavo.chat.outgoing.file.FileMessageSender;
import com.elvavo.chat.outgoing.file.ImagePreviewImageGenerator;
import com.elvavo.chat.outgoing.file.UnknownPreviewImageGenerator;
import com.elvavo.chat.outgoing.file.VideoPreviewImageGenerator;
import com.elvavo.chat.outgoing.simple.SimpleMessageSender;
import com.elvavo.chat.outgoing.util.DbObjectProvider;
import com.elvavo.chat.outgoing.util.MediaDataRetriverFactory;
import com.elvavo.chat.outgoing.util.MimeTypeRetriver;
import com.elvavo.chat.outgoing.util.OutgoingMessageServiceManager;
import com.elvavo.chat.outgoing.util.PreviewImageGeneratorProvider;
import com.elvavo.chat.outgoing.util.SendMessageDbManager;
import com.elvavo.chat.room.ChatRoomModule;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.filetransfer.FileMimeTypeMatcher;
import com.elvavo.filetransfer.FileUpload;
import com.elvavo.filetransfer.M800ImageCacheManager;
import com.elvavo.filetransfer.M800MessageFileManager;
import com.elvavo.utils.Logger;
import com.elvavo.utils.M800BitmapHelper;
import com.elvavo.utils.ElvavoScheduler;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Create instances define in {@link OutgoingMessageModule} with given chat room and {@link com.elvavo.chat.ChatModule}
 */
public class OutgoingMessageModuleImpl implements OutgoingMessageModule {

    /**
     * All fields are set once in the constructor and are only read afterwards by the getters.
     */
    private SendMessageDbManager dbManager;
    private OutgoingMessageServiceManager messageServiceManager;
    private OutgoingMessageServiceManager.OnDeliverErrorListener deliverErrorListener;
    private ManagedObjectContext context;
    private ElvavoScheduler scheduler;
    private ElvavoMessageBuilder messageBuilder;
    private Logger logger;
    private MediaDataRetriverFactory mediaDataRetriverFactory;
    private MimeTypeRetriver mimeTypeRetriver;
    private M800BitmapHelper bitmapHelper;
    private FileConfigs fileConfigs;
    private MessageConfigs messageConfigs;
    private PreviewImageGeneratorProvider previewImageGeneratorProvider;
    private M800MessageFileManager fileMessageManager;
    private M800ImageCacheManager imageCacheManager;
    private Executor processFileExecutor;
    private Executor uploadFileExecutor;
    private CommonMessageContentTypeMatcher contentTypeMatcher;
    private FileFactory fileFactory;
    private FileUpload fileUpload;
    private DbObjectProvider dbObjectProvider;
    private ObjectMapper objectMapper;

    public OutgoingMessageModuleImpl(ChatRoomModule chatRoomModule, ChatModule chatModule) {

        // Room-level objects are copied by reference, so senders built from this module use the
        // same instances as the room module.
        scheduler = chatRoomModule.getScheduler();
        messageBuilder = chatRoomModule.getMessageBuilder();
        dbManager = chatRoomModule.getDbManager();
        messageServiceManager = chatRoomModule.getMessageServiceManager();
        deliverErrorListener = chatRoomModule.getOnDeliverErrorListener();
        context = chatRoomModule.getContext();
        dbObjectProvider = chatRoomModule.getDbObjectProvider();
        logger = chatRoomModule.getLogger();
        mediaDataRetriverFactory = new MediaDataRetriverFactory();
        mimeTypeRetriver = new MimeTypeRetriver();
        // The logger must be assigned before this line because the bitmap helper is built with it.
        bitmapHelper = new M800BitmapHelper(logger);
        // Obtained through getInstance rather than created here, unlike the helpers just above.
        imageCacheManager = M800ImageCacheManager.getInstance();
        fileConfigs = chatModule.getFileConfigs();
        // Also taken as a shared instance instead of being created per module.
        contentTypeMatcher = CommonMessageContentTypeMatcher.getSharedInstance();

        // All four generators take the same four helpers, so the media factory, cache, bitmap
        // helper and file configs must be assigned above this point, or the generators would
        // receive null.
        ImagePreviewImageGenerator imagePreviewImageGenerator = new ImagePreviewImageGenerator(mediaDataRetriverFactory, imageCacheManager, bitmapHelper, fileConfigs);
        AudioPreviewImageGenerator audioPreviewImageGenerator = new AudioPreviewImageGenerator(mediaDataRetriverFactory, imageCacheManager, bitmapHelper, fileConfigs);
        VideoPreviewImageGenerator videoPreviewImageGenerator = new VideoPreviewImageGenerator(mediaDataRetriverFactory, imageCacheManager, bitmapHelper, fileConfigs);
        UnknownPreviewImageGenerator unknownPreviewImageGenerator = new UnknownPreviewImageGenerator(mediaDataRetriverFactory, imageCacheManager, bitmapHelper, fileConfigs);

        // The provider takes the image, video, audio and unknown generators in that order, which
        // differs from the order they are built in; a new FileMimeTypeMatcher goes in as the last
        // argument.
        previewImageGeneratorProvider = new PreviewImageGeneratorProvider(imagePreviewImageGenerator, videoPreviewImageGenerator, audioPreviewImageGenerator, unknownPreviewImageGenerator, new FileMimeTypeMatcher());
        fileUpload = chatRoomModule.getFileUpload();

        // Both configuration objects come from the chat module, not the room module.
        messageConfigs = chatModule.getMessageConfigs();
        fileMessageManager = M800MessageFileManager.getInstance();
        // Each module gets two separate single-thread executors. Processing tasks run one at a
        // time in submission order, as do upload tasks. A task on one executor never waits behind
        // a task on the other.
        processFileExecutor = Executors.newSingleThreadExecutor();
        uploadFileExecutor = Executors.newSingleThreadExecutor();
        fileFactory = new FileFactory();
        objectMapper = chatRoomModule.getMapper();
    }

    @Override
    public ManagedObjectContext getContext() {
        return context;
    }

    @Override
    public FileUpload getFileUpload() {
        return fileUpload;
    }

    @Override
    public ElvavoMessageBuilder getMessageBuilder() {
        return messageBuilder;
    }

    @Override
    public SendMessageDbManager getDbManager() {
        return dbManager;
    }

    @Override
    public OutgoingMessageServiceManager getMessageServiceManager() {
        return messageServiceManager;
    }

    @Override
    public ElvavoScheduler getScheduler() {
        return scheduler;
    }

    /**
     * Each call returns a new sender holding this module, so calling it twice for one room gives
     * two independent senders sharing the same helpers.
     */
    @Override
    public SimpleMessageSender createSimpleMessageSender(MessageSenderChatRoom chatRoom) {
        return new SimpleMessageSender(chatRoom, this);
    }

    @Override
    public FileMessageSender createFileMessageSender(MessageSenderChatRoom chatRoom) {
        return new FileMessageSender(chatRoom, this);
    }

    @Override
    public EphemeralMessageSender createEmphemeralMessageSender(MessageSenderChatRoom chatRoom) {
        return new EphemeralMessageSender(chatRoom, this);
    }

    /**
     * The wrapper's constructor calls the three create methods here, so each call yields a fresh
     * set of file, ephemeral and simple senders for the room.
     */
    @Override
    public MessageSenderWrapper createMessageSenderWraper(MessageSenderChatRoom chatRoom) {
        return new MessageSenderWrapper(chatRoom, this);
    }

    @Override
    public OutgoingMessageServiceManager.OnDeliverErrorListener getDeliverErrorListener() {
        return deliverErrorListener;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public MediaDataRetriverFactory getMediaDataRetriverFactory() {
        return mediaDataRetriverFactory;
    }

    @Override
    public MimeTypeRetriver getMimeTypeRetriver() {
        return mimeTypeRetriver;
    }

    @Override
    public PreviewImageGeneratorProvider getPreviewImageGeneratorProvider() {
        return previewImageGeneratorProvider;
    }

    @Override
    public M800BitmapHelper getBitmapHelper() {
        return bitmapHelper;
    }

    @Override
    public MessageConfigs getMessageConfigs() {
        return messageConfigs;
    }

    @Override
    public FileConfigs getFileConfigs() {
        return fileConfigs;
    }

    @Override
    public M800MessageFileManager getFileMessageManager() {
        return fileMessageManager;
    }

    @Override
    public M800ImageCacheManager getImageCacheManager() {
        return imageCacheManager;
    }

    /**
     * Returns the same executor on every call, so all callers of this module share one processing
     * thread.
     */
    @Override
    public Executor getProcessFileExecutor() {
        return processFileExecutor;
    }

    @Override
    public Executor getUploadFileExecutor() {
        // Likewise one shared upload thread per module, separate from the processing thread.
        return uploadFileExecutor;
    }

    @Override
    public CommonMessageContentTypeMatcher getCommonMessageContentTypeMatcher() {
        return contentTypeMatcher;
    }

    @Override
    public FileFactory getFileFactory() {
        return fileFactory;
    }

    @Override
    public DbObjectProvider getDbObjectProvider() {
        return dbObjectProvider;
    }

    @Override
    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }
}
