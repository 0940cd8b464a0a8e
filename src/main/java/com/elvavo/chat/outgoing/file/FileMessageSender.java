/*
 * Sends outgoing file messages by first converting the local file with a pluggable processor where
 * one applies, then uploading it and writing the server's answer back into the message.
 * prepareForDelivery runs both steps on separate executors but blocks the calling thread on each,
 * so they happen strictly in order: processing, size check, switch to OUTGOING_DELIVERING, upload,
 * metadata update, saves. uploadAndWait turns the upload's callbacks into a blocking result
 * through a latch. The notify methods register each upload in a shared cancellation map and
 * forward progress to a listener on the main thread. The delivering flag records which stage was
 * reached, so markDeliveryFailed can store either a processing failure or a delivery failure.
 */
package com.elvavo.chat.outgoing.file;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.chat.outgoing.MessageSender;
import com.elvavo.chat.outgoing.MessageSenderChatRoom;
import com.elvavo.chat.outgoing.OutgoingMessageModule;
import com.elvavo.chat.outgoing.simple.SimpleMessageSender;
import com.elvavo.chat.packet.element.EmbeddedData;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.filetransfer.FileServer;
import com.elvavo.filetransfer.FileUpload;
import com.elvavo.filetransfer.InternalProgressListener;
import com.elvavo.filetransfer.M800MessageFileManager;
import com.elvavo.filetransfer.M800MessageFileTransferListener;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.M800BitmapHelper;
import com.elvavo.utils.SystemClock;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

public class FileMessageSender extends SimpleMessageSender implements MessageSender {
    private final static String TAG = FileMessageSender.class.getSimpleName();

    /**
     * Callbacks around the processing step of prepareForDelivery: started before the processor
     * runs, then either finished or failed. They fire on the thread that calls prepareForDelivery,
     * not on the main thread.
     */
    public interface ProcessFileListener {
        void onProcessFileStarted(String roomId, String messageId);
        void onProcessFileFinished(String roomId, String messageId);
        void onProcessFileFailed(String roomId, String messageId);

        /**
         * No-op default, so prepareForDelivery can call processingListener without a null check
         * when no listener was set.
         */
        ProcessFileListener EMPTY = new ProcessFileListener() {
            @Override
            public void onProcessFileStarted(String roomId, String messageId) {
            }

            @Override
            public void onProcessFileFinished(String roomId, String messageId) {
            }

            @Override
            public void onProcessFileFailed(String roomId, String messageId) {
            }
        };
    }

    private M800BitmapHelper bitmapHelper;
    private FileUpload fileUpload;
    private FileConfigs fileConfigs;
    private M800MessageFileManager fileMessageManager;
    private Executor processFileExecutor;
    private Executor uploadFileExecutor;
    private FileFactory fileFactory;

    // Flag to indicate whether is in delivery
    private boolean delivering = false;
    private ProcessFileListener processingListener = ProcessFileListener.EMPTY;
    private M800MessageFileTransferListener fileTransferListener;
    /**
     * Keyed by message id: an entry exists while that message's upload is running, and a value of
     * true asks notifyTransferred to cancel it. It must be set before any upload, because
     * notifyTransferStarted and transferFinished use it without a null check.
     */
    private Map<String, AtomicBoolean> uploadCancellableMap;

    public FileMessageSender(MessageSenderChatRoom messageSenderChatRoom,
                             OutgoingMessageModule module) {
        super(messageSenderChatRoom, module);
        bitmapHelper = module.getBitmapHelper();
        fileUpload = module.getFileUpload();
        fileConfigs = module.getFileConfigs();
        fileMessageManager = module.getFileMessageManager();
        processFileExecutor = module.getProcessFileExecutor();
        uploadFileExecutor = module.getUploadFileExecutor();
        fileFactory = module.getFileFactory();
    }

    @Override
    public boolean accept(MessageAdapter content) {
        return content instanceof M800FileContent;
    }

    @Override
    public boolean accept(ElvavoMessage elvavoMessage) {
        // A stored message counts as a file message when it carries an embedded file, which
        // M800FileContent.applyContentToMessage always sets.
        return elvavoMessage.getEmbeddedFile() != null;
    }

    /**
     * prepareForDelivery itself moves the status to OUTGOING_DELIVERING, but only after processing
     * and the size check have passed.
     */
    @Override
    protected IM800Message.MessageStatus getDeliveringStatus() {
        return IM800Message.MessageStatus.OUTGOING_PROCESSING;
    }

    @Override
    protected void prepareForDelivery(ElvavoMessage messageData, IM800Message.MessageStatus beforeDeliverStatus)
            throws PrepareDeliverMessageException {

        super.prepareForDelivery(messageData, beforeDeliverStatus);

        // Reset on each attempt, so a failure before the upload stage is stored as a processing
        // failure.
        delivering = false;
        boolean shouldDeleteFile = false;
        File processedFile = null;
        File deliverFile = null;

        File file = fileFactory.createFile(messageData.getFileLocalPath());

        // Missing paths and directories both fail here, before any processor runs, while
        // delivering is still false.
        if (!file.exists() || !file.isFile()) {
            throw new PrepareDeliverMessageException("File not exists");
        }

        String mimeType = messageData.getEmbeddedFile().getMimeType();
        M800OutgoingFileProcessor fileProcessor = null;
        // The first processor in the manager's order that accepts the message id, file and mime
        // type is used; later processors are not asked.
        for (M800OutgoingFileProcessor processor : fileMessageManager.getFileProcessors()) {
            if (processor.canProcessFile(messageData.getMessageId(), file, mimeType)) {
                fileProcessor = processor;
                break;
            }
        }

        // Processing runs only on a first attempt (no earlier status) or after a processing
        // failure, and only when the message asks for it and a processor was found. After
        // OUTGOING_DELIVERY_FAILED this is skipped, and the current local path is uploaded as it
        // is.
        if ((beforeDeliverStatus == null || beforeDeliverStatus == IM800Message.MessageStatus.OUTGOING_PROCESSING_FAILED) &&
                messageData.shouldProcessMedia() &&
                fileProcessor != null) {

            // Process the file first
            processingListener.onProcessFileStarted(getRoomId(), messageData.getMessageId());

            FutureTask<File> processFileTask = new FutureTask<>(
                    new ProcessFileTask(fileProcessor, messageData.getMessageId(), file));
            // The task runs on the process executor, but get() below blocks this thread until it
            // ends, so processing and upload never overlap within one call.
            processFileExecutor.execute(processFileTask);

            try {
                // An M800ProcessFileException from processFile arrives wrapped in
                // ExecutionException and is rethrown after the failed callback.
                deliverFile = processFileTask.get();
            } catch (InterruptedException | ExecutionException e) {

                processingListener.onProcessFileFailed(getRoomId(), messageData.getMessageId());
                throw new PrepareDeliverMessageException(e);
            }

            processingListener.onProcessFileFinished(getRoomId(), messageData.getMessageId());

            // A null, missing or non-regular result means nothing usable was produced, so the
            // original file is uploaded and nothing is deleted.
            if (deliverFile != null && deliverFile.exists() && deliverFile.isFile()) {
                // A kept result replaces the message's local path, so later retries upload it.
                // Otherwise it is deleted after the upload, also when it is refused or fails.
                if (fileProcessor.shouldKeepProcessedFile()) {
                    messageData.setLocalPathForMedia(deliverFile.getPath());
                } else {
                    shouldDeleteFile = true;
                }

                // Set only in this branch, so shouldDeleteFile is true only when processedFile is
                // non-null.
                processedFile = deliverFile;

            } else {
                deliverFile = file;
            }

        } else {
            deliverFile = file;
        }

        // Checked against the file that will actually be uploaded, so a processor that shrinks a
        // file can bring it under the limit. For example, with a limit of 10,000,000 bytes, a
        // 12,000,000-byte result throws here. Because delivering is still false, the next attempt
        // runs processing again.
        if (deliverFile.length() > fileConfigs.getMaxUploadFileSize()) {
            deleteProcessedFile(shouldDeleteFile, processedFile, file);
            throw new PrepareDeliverMessageException("File too large to be uploaded");
        }

        // From here on, a failure counts as a delivery failure. The new status is saved before the
        // upload starts.
        delivering = true;
        messageData.getData().setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERING);
        dbManager.saveMessageData(messageData);

        M800FileSource fileSource = new M800FileSource(deliverFile);

        // Taken before the upload starts, so the embedded file's date is the upload's start time
        // rather than its end.
        Date date = new Date();

        // Upload on the upload executor and wait for the result
        FutureTask<UploadResult> task = new FutureTask<>(
                new UploadFileTask(messageData.getMessageId(), fileSource, messageData.getContentType(), this));
        // UploadFileTask calls uploadAndWait, which waits on a latch for the upload callbacks.
        // get() then waits for that task, so this thread stays blocked for the whole upload.
        uploadFileExecutor.execute(task);
        UploadResult result;

        try {
            result = task.get();
        } catch (InterruptedException | ExecutionException e) {
            // A cancelled or failed upload throws from uploadAndWait and arrives wrapped in
            // ExecutionException; the processed copy is still removed.
            deleteProcessedFile(shouldDeleteFile, processedFile, file);
            throw new PrepareDeliverMessageException(e);
        }

        // Name and size come from the uploaded source, so they describe the processed file
        // whenever that one was uploaded.
        updateEmbeddedFile(date, fileSource, result.downloadUrl, result.responseContent, messageData);

        // Delete processed file, if needed
        deleteProcessedFile(shouldDeleteFile, processedFile, file);

        // File is successfully uploaded
        dbManager.saveMediaData(messageData);

        // The creation date is reset to the moment the upload completed, then saved.
        messageData.getData().setCreationDate(SystemClock.getInstance().currentTimeMillis());
        dbManager.saveMessageData(messageData);
    }

    /**
     * A processed copy is deleted once it has been uploaded or can't be; the message's own file
     * is never deleted here.
     */
    private static void deleteProcessedFile(boolean shouldDeleteFile, File processedFile, File file) {
        // The path check leaves the file alone when the processor returned the input file itself.
        // Since shouldDeleteFile is only true when processedFile was set, the && keeps a null
        // processedFile from being dereferenced.
        if (shouldDeleteFile && !processedFile.getAbsolutePath().equals(file.getAbsolutePath())) {
            processedFile.delete();
        }
    }

    /**
     * Reloads the message by id instead of using the passed object. It stores
     * OUTGOING_PROCESSING_FAILED when the last prepareForDelivery on this instance stopped before
     * the upload stage, and OUTGOING_DELIVERY_FAILED otherwise. A message no longer in the
     * database is left unchanged.
     */
    @Override
    protected void markDeliveryFailed(ElvavoMessage message) {

        ElvavoMessage messageInDB = messageBuilder.fromMessageId(message.getMessageId());

        if (messageInDB != null) {

            messageInDB.setStatus(delivering ? IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED :
                    IM800Message.MessageStatus.OUTGOING_PROCESSING_FAILED);

            dbManager.saveMessageData(messageInDB);
        }
    }

    public void setFileTransferListener(M800MessageFileTransferListener fileTransferListener) {
        this.fileTransferListener = fileTransferListener;
    }

    public void setProcessingListener(ProcessFileListener processingListener) {
        this.processingListener = processingListener;
    }

    public void setUploadCancellableMap(Map<String, AtomicBoolean> uploadCancellableMap) {
        this.uploadCancellableMap = uploadCancellableMap;
    }

    /**
     * The response's fileId becomes both the embedded file's thumbnail cid and the embedded data's
     * cid, replacing the temporary cid set by M800FileContent. The expires value becomes the
     * expiration. A missing key yields null, which is still set.
     */
    private void updateEmbeddedFile(Date date, M800Source source, String downloadUrl, Map<String, String> responseContent, ElvavoMessage messageData) {
        String previewImageCid = responseContent.get("fileId");
        String expires = responseContent.get("expires");

        EmbeddedFile embeddedFile = messageData.getEmbeddedFile();
        // A new EmbeddedFile carries none of the mime type or duration that M800FileContent set.
        if (embeddedFile == null) {
            embeddedFile = new EmbeddedFile();
        }
        embeddedFile.setName(source.getName());
        embeddedFile.setThumbnailCid(previewImageCid);
        embeddedFile.setSize(source.getLength());
        embeddedFile.setDate(formatDate(date));
        embeddedFile.setExpiration(expires);
        embeddedFile.setUrl(downloadUrl);

        logDebug(TAG, "image url:" + downloadUrl);
        logDebug(TAG, "embeddedFile:" +  embeddedFile.toXML());

        messageData.setEmbeddedFile(embeddedFile);

        // Update cid for embedded data
        EmbeddedData embeddedData = messageData.getEmbeddedData();
        // A message without embedded data keeps none; setEmbeddedData then stores the same null
        // back.
        if (embeddedData != null) {
            embeddedData.setCid(previewImageCid);
        }
        messageData.setEmbeddedData(embeddedData);
    }

    /**
     * A new formatter is built per call, so no instance is shared between threads. The output is
     * always in GMT: day, abbreviated month in the default locale, four-digit year, 24-hour time
     * and the zone name.
     */
    private String formatDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
        sdf.applyPattern("dd MMM yyyy HH:mm:ss z");

        return sdf.format(date);
    }

    /**
     * Video content goes to the video store; every other content type goes to the files store.
     */
    private FileServer.Store getFileStore(IM800Message.MessageContentType contentType) {
        FileServer.Store fileStore = FileServer.Store.files;
        if (IM800Message.MessageContentType.video == contentType) {
            fileStore = FileServer.Store.video;
        }

        return fileStore;
    }

    /**
     * Turns the callback-based upload into a blocking call. Callbacks fill one of the two
     * references and count the latch down; the caller then throws the stored exception or returns
     * the result. This runs on an upload executor thread, which stays blocked until a final
     * callback arrives.
     */
    private UploadResult uploadAndWait(final String messageId,
                                       final M800Source source,
                                       final IM800Message.MessageContentType contentType)
            throws PrepareDeliverMessageException {

        // One count, since a single final callback (finished or failed) ends the wait.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<PrepareDeliverMessageException> exception = new AtomicReference<>();
        final AtomicReference<UploadResult> uploadResult = new AtomicReference<>();

        InternalProgressListener progressListener = new InternalProgressListener() {

            @Override
            public void transferStarted(M800Source uploadItem, long fileSize) {
                notifyTransferStarted(messageId, uploadItem, fileSize);
            }

            @Override
            public void transferred(long totalBytes) {
                // Total size and path come from the source passed in, not from the callback's
                // item.
                notifyTransferred(messageId, totalBytes, source.getLength(), source.getPath());
            }

            @Override
            public void transferFinished(int statusCode, String url, M800Source uploadedItem, @Nonnull Map<String, String> responseContent) {
                logDebug(TAG, "download url:" + url);
                // The entry added in notifyTransferStarted must still be present. If it was
                // removed from the shared map meanwhile, a finished upload is reported as
                // cancelled and its result is dropped.
                if (uploadCancellableMap.containsKey(messageId)) {
                    uploadResult.set(new UploadResult(url, responseContent));
                    notifyTransferFinished(messageId, statusCode, url, uploadedItem);
                } else {
                    exception.set(new PrepareDeliverMessageException(ElvavoError.FILE_UPLOAD_CANCELLED.getDescription()));
                    notifyTransferFailed(messageId, ElvavoError.FILE_UPLOAD_CANCELLED.code(), uploadedItem);
                }
                latch.countDown();
            }

            @Override
            public void transferFailed(int statusCode,  M800Source uploadedItem) {
                exception.set(new PrepareDeliverMessageException("Error code:" + statusCode));
                notifyTransferFailed(messageId, statusCode, uploadedItem);
                latch.countDown();
            }
        };

        // Without an upload client, the failure still goes through the listener, so the transfer
        // listener sees NOT_CONNECTED_SERVER. The latch is never awaited on this path.
        if (fileUpload == null) {
            progressListener.transferFailed(ElvavoError.NOT_CONNECTED_SERVER.code(), source);
            throw new PrepareDeliverMessageException();
        }

        String ownerId = null;
        String groupId = null;

        // GROUP rooms upload under the room id, CUSTOM rooms under the current user's id, and all
        // other room types under the room's owner jid. Only one of the two ids is set.
        switch (chatRoom.getType()) {
            case GROUP:
                groupId = getRoomId();
                break;

            case CUSTOM:
                ownerId = dbObjectProvider.getUserId();
                break;

            default:
                ownerId = chatRoom.getOwnerJid();
                break;
        }

        fileUpload.uploadFile(source, ownerId, groupId, true, contentType, getFileStore(contentType), progressListener);

        try {
            // An interruption here fails the delivery without calling cancelUpload.
            latch.await();
        } catch (InterruptedException e) {
            throw new PrepareDeliverMessageException(e);
        }

        if (exception.get() != null) {
            throw exception.get();
        }
        // Non-null here, because transferFinished sets the result on every path that does not set
        // the exception.
        return uploadResult.get();
    }

    /**
     * Registers a fresh, unset cancel flag first. This makes the upload active for
     * notifyTransferred and lets transferFinished accept the result. The listener field is read on
     * the main thread when the posted task runs.
     */
    private void notifyTransferStarted(final String messageId, final M800Source source, final long fileSize) {
        uploadCancellableMap.put(messageId, new AtomicBoolean());

        scheduler.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (fileTransferListener != null) {
                    fileTransferListener.transferStarted(getRoomId(), messageId, source.getPath(), fileSize,
                            IM800Message.MessageDirection.OUTGOING);
                }
            }
        });
    }

    private void notifyTransferred(final String messageId, final long transferredBytes, final long totalBytes, final String filePath) {
        // A flag set to true stops the upload by path and skips the progress report. The check
        // repeats on every progress callback.
        if (isUploadActive(messageId) && uploadCancellableMap.get(messageId).get()) {
            fileUpload.cancelUpload(filePath);
        } else {
            scheduler.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the main thread, so no progress is reported after the
                    // upload finished, failed or was asked to cancel before this task ran.
                    if (isUploadActive(messageId) && !uploadCancellableMap.get(messageId).get()) {
                        if (fileTransferListener != null) {
                            fileTransferListener.transferred(getRoomId(), messageId, transferredBytes, totalBytes, IM800Message.MessageDirection.OUTGOING);
                        }
                    }
                }
            });
        }
    }

    private boolean isUploadActive(String messageId) {
        return uploadCancellableMap != null && uploadCancellableMap.get(messageId) != null;
    }

    private void notifyTransferFinished(final String messageId, final int statusCode, final String url, final M800Source uploadItem) {
        // Removing the entry ends the active state, so progress tasks already posted report
        // nothing.
        if (uploadCancellableMap != null) {
            uploadCancellableMap.remove(messageId);
        }

        scheduler.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (fileTransferListener != null) {
                    fileTransferListener.transferFinished(getRoomId(), messageId, statusCode, url, uploadItem.getPath(),
                            IM800Message.MessageDirection.OUTGOING);
                }
            }
        });
    }

    private void notifyTransferFailed(final String messageId, final int statusCode, final M800Source uploadedItem) {
        if (uploadCancellableMap != null) {
            uploadCancellableMap.remove(messageId);
        }

        scheduler.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (fileTransferListener != null) {
                    fileTransferListener.transferFailed(getRoomId(), messageId, statusCode, uploadedItem.getPath(),
                            IM800Message.MessageDirection.OUTGOING);
                }
            }
        });
    }

    /**
     * Static, so it holds the sender explicitly. Exceptions from uploadAndWait reach
     * prepareForDelivery wrapped in ExecutionException.
     */
    private static class UploadFileTask implements Callable<UploadResult> {
        private String messageId;
        private M800Source source;
        private IM800Message.MessageContentType contentType;
        private FileMessageSender fileMessageSender;

        public UploadFileTask(String messageId, M800Source source, IM800Message.MessageContentType contentType, FileMessageSender fileMessageSender) {
            this.messageId = messageId;
            this.source = source;
            this.contentType = contentType;
            this.fileMessageSender = fileMessageSender;
        }

        @Override
        public UploadResult call() throws Exception {
            return fileMessageSender.uploadAndWait(messageId, source, contentType);
        }
    }

    /**
     * Download URL plus the server's response fields, both read by updateEmbeddedFile.
     */
    private static class UploadResult {
        String downloadUrl;
        Map<String, String> responseContent;

        public UploadResult(String downloadUrl, Map<String, String> responseContent) {
            this.downloadUrl = downloadUrl;
            this.responseContent = responseContent;
        }
    }

    /**
     * Runs the chosen processor on the process executor. prepareForDelivery handles a null result
     * or a thrown exception.
     */
    private static class ProcessFileTask implements Callable<File> {
        private M800OutgoingFileProcessor processor;
        private String messageId;
        private File originalFile;

        public ProcessFileTask(M800OutgoingFileProcessor processor, String messageId, File originalFile) {
            this.processor = processor;
            this.messageId = messageId;
            this.originalFile = originalFile;
        }

        @Override
        public File call() throws Exception {
            return processor.processFile(messageId, originalFile);
        }
    }
}
