/*
 * Downloads and locates the file attached to each chat message, builds and caches thumbnails and
 * preview images, and passes transfer progress on to registered listeners and to a foreground task
 * manager. downloadFile queues one background task per message ID and records it in downloadItems.
 * That map is what isDownloading reports, what cancelFileDownload clears, and what
 * findExistingFile checks before trusting a file on disk. The background task works out the
 * destination as a type subdirectory plus a name built from the message ID, downloads into it, and
 * saves the local path to the database. DownloadListener then removes the entry and posts events
 * to the main thread through TransferListenersWrapper, which hands each event to every listener
 * whose filter accepts it. setDownloadDirectory must be called before downloadFile, and upload
 * events flow only after startListeningUploadEvents has been given a sender.
 */
package com.elvavo.filetransfer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.elvavo.chat.ChatModule;
import com.elvavo.chat.ChatModuleImpl;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.chat.outgoing.file.AudioPreviewImageGenerator;
import com.elvavo.chat.outgoing.file.FileConfigs;
import com.elvavo.chat.outgoing.file.FileMessageSender;
import com.elvavo.chat.outgoing.file.ImagePreviewImageGenerator;
import com.elvavo.chat.outgoing.file.M800FileSource;
import com.elvavo.chat.outgoing.file.M800OutgoingFileProcessor;
import com.elvavo.chat.outgoing.file.UnknownPreviewImageGenerator;
import com.elvavo.chat.outgoing.file.VideoPreviewImageGenerator;
import com.elvavo.chat.outgoing.util.DbObjectProvider;
import com.elvavo.chat.outgoing.util.MediaDataRetriverFactory;
import com.elvavo.chat.outgoing.util.MimeTypeRetriver;
import com.elvavo.chat.outgoing.util.PreviewImageGeneratorProvider;
import com.elvavo.chat.packet.element.EmbeddedData;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBMediaItem;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.foreground.M800ForegroundTaskManager;
import com.elvavo.utils.Logger;
import com.elvavo.utils.M800BitmapHelper;
import com.elvavo.utils.ElvavoScheduler;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * M800MessageFileManager manages the message files for messages:
 * <p/>
 * - Upload file <br/>
 * - Download file <br/>
 * - Stores and returns thumbnails and preview images <br/>
 * - Returns file objects
 */
public class M800MessageFileManager {
    /**
     * Log tag used for every logger call in this class.
     */
    private static final String TAG = M800MessageFileManager.class.getSimpleName();

    /**
     * Key under which buildTaskBundle stores the M800MessageFileTransferInfo parcelable in each
     * foreground-task Bundle.
     */
    public static final String EXTRA_TRANSFER_INFO = "com.elvavo.filetransfer.M800MessageFileManager.extra_task_info";
    /**
     * Task types given to the foreground task manager; getTaskType picks the download type for
     * INCOMING and the upload type for any other direction.
     */
    public static final String TASK_TYPE_DOWNLOAD = "com.elvavo.filetransfer.M800MessageFileManager.type_download";
    public static final String TASK_TYPE_UPLOAD = "com.elvavo.filetransfer.M800MessageFileManager.type_upload";
    /**
     * Subdirectory names under downloadDirectory, chosen by getDirectoryForType from the message
     * content type.
     */
    public static final String DIRECTORY_AUDIO = "audio";
    public static final String DIRECTORY_VIDEO = "video";
    public static final String DIRECTORY_IMAGE = "image";
    public static final String DIRECTORY_FILE = "file";

    /**
     * Texts passed to the foreground task manager with each status update that
     * ForegroundTasksListener sends.
     */
    private static final String TRANSFERRING_MESSAGE = "Transferring file...";
    private static final String PROCESSING_MESSAGE = "Processing file...";
    private static final String TRANSFER_STARTED_MESSAGE = "File transfer started";
    private static final String TRANSFER_COMPLETED_MESSAGE = "File transfer completed";
    private static final String TRANSFER_FAILED_MESSAGE = "File transfer failed";

    /**
     * Created lazily; the synchronized getInstance guards it.
     */
    private static M800MessageFileManager instance;

    /**
     * Root for downloaded files; it stays null until setDownloadDirectory is called, and
     * downloadFile throws while it is null.
     */
    private File downloadDirectory;
    /**
     * A copy-on-write list, so the read-only view from getFileProcessors can be iterated while
     * processors are added or removed.
     */
    private final List<M800OutgoingFileProcessor> fileProcessors = new CopyOnWriteArrayList<>();
    /**
     * Active downloads keyed by message ID; whether a key is present is exactly what isDownloading
     * reports, and each entry holds the Future shared with callers and that run's own cancel flag.
     */
    private final Map<String, DownloadItem> downloadItems = new ConcurrentHashMap<>();
    /**
     * The same map instance is handed to every sender in startListeningUploadEvents; this class
     * only reads entries and sets their flags, so entries appear here only if a sender puts them
     * there.
     */
    private final Map<String, AtomicBoolean> uploadCancellableMap = new ConcurrentHashMap<>();
    private final TransferListenersWrapper transferListeners = new TransferListenersWrapper();
    /**
     * Turns transfer and processing events into foreground task updates; it is registered as a
     * transfer listener in initListeners and as the processing listener of each sender.
     */
    private ForegroundTasksListener foregroundTasksListener;
    private DbObjectProvider dbObjectProvider;
    private ManagedObjectContext managedObjectContext;
    private M800ImageCacheManager imageCacheManager;
    private MimeTypeRetriver mimeTypeRetriver;
    private PreviewImageGeneratorProvider previewImageGeneratorProvider;
    private FileConfigs fileConfigs;
    private M800BitmapHelper bitmapHelper;
    private ObjectMapper objectMapper;
    private Logger logger;
    private FileDownloadHelper fileDownloadHelper;
    private ElvavoScheduler scheduler;
    private M800ForegroundTaskManager foregroundTaskManager;

    /**
     * Synchronized, so concurrent first calls create a single instance; the default ModuleImpl
     * supplies all collaborators.
     */
    public synchronized static M800MessageFileManager getInstance() {
        if (instance == null) {
            instance = new M800MessageFileManager(ModuleImpl.create());
        }

        return instance;
    }

    /**
     * Takes every collaborator from a Module, so the wiring lives in ModuleImpl; listeners are
     * registered last, after foregroundTaskManager has been set.
     */
    private M800MessageFileManager(Module module) {
        dbObjectProvider = module.getDbObjectProvider();
        managedObjectContext = module.getContext();
        imageCacheManager = module.getImageFileManager();
        mimeTypeRetriver = module.getMimeTypeRetriver();
        previewImageGeneratorProvider = module.getPreviewImageGeneratorProvider();
        fileConfigs = module.getFileConfigs();
        bitmapHelper = module.getBitmapHelper();
        objectMapper = module.getObjectMapper();
        logger = module.getLogger();
        fileDownloadHelper = module.getFileDownloadHelper();
        scheduler = module.getScheduler();
        foregroundTaskManager = module.getForegroundTaskManager();

        initListeners();
    }

    /**
     * Registered with no filter, so the foreground listener sees every incoming and outgoing
     * transfer.
     */
    private void initListeners() {
        foregroundTasksListener = new ForegroundTasksListener();
        addFileTransferListener(foregroundTasksListener, null);
    }

    /**
     * Should be called before application using file download function; or the download function would not work.
     * @param downloadDirectory The directory to store the downloaded files. Not allow to be null.
     */
    public void setDownloadDirectory(File downloadDirectory) {
        // A null argument throws NullPointerException, so once a directory is set it cannot go
        // back to null.
        Preconditions.checkNotNull(downloadDirectory);

        this.downloadDirectory = downloadDirectory;
    }

    /**
     * Add {@link M800OutgoingFileProcessor} to process a file before it is sent out.
     *
     * @param processor File processor
     */
    public void addOutgoingFileProcessor(M800OutgoingFileProcessor processor) {
        // The contains check keeps a processor from being registered twice; the comparison uses
        // equals.
        if (!fileProcessors.contains(processor)) {
            fileProcessors.add(processor);
        }
    }

    public List<M800OutgoingFileProcessor> getFileProcessors() {
        // A read-only view backed by the live list, so later add and remove calls show through it.
        return Collections.unmodifiableList(fileProcessors);
    }

    /**
     * Remove an {@link M800OutgoingFileProcessor}.
     *
     * @param processor File processor
     */
    public void removeOutgoingFileProcessor(M800OutgoingFileProcessor processor) {
        fileProcessors.remove(processor);
    }

    /**
     * Add a listener to listen to file transfer progresses
     *
     * @param fileTransferListener File transfer progress listener
     * @param filter File transfer progress filter
     */
    public void addFileTransferListener(@Nonnull M800MessageFileTransferListener fileTransferListener, @Nullable M800MessageFileTransferFilter filter) {
        // A null filter becomes NO_FILTER, so FilteredTransferListener never calls filter on null.
        M800MessageFileTransferFilter resolvedFiler = filter == null ? M800MessageFileTransferFilter.NO_FILTER : filter;
        transferListeners.addListener(fileTransferListener, resolvedFiler);
    }

    /**
     * Remove a file transfer progress listener
     *
     * @param fileTransferListener File transfer progress listener
     */
    public void removeFileTransferListener(M800MessageFileTransferListener fileTransferListener) {
        // Matches on the listener alone, because FilteredTransferListener equality ignores the
        // filter, so the filter given when adding is not needed here.
        transferListeners.removeListener(fileTransferListener);
    }

    /**
     * Registers this manager on the given sender, so that all {@link M800MessageFileTransferListener}
     * added to {@link M800MessageFileManager} are notified of its upload progresses.
     *
     * @param outgoingFileMessageManager File message sender
     */
    public void startListeningUploadEvents(FileMessageSender outgoingFileMessageManager) {
        // From here on, the sender's processing events drive foreground tasks, its transfer events
        // reach every filtered listener through the wrapper, and cancelFileUpload and isUploading
        // work on the flags it keeps in the shared map.
        outgoingFileMessageManager.setProcessingListener(foregroundTasksListener);
        outgoingFileMessageManager.setFileTransferListener(transferListeners);
        outgoingFileMessageManager.setUploadCancellableMap(uploadCancellableMap);
    }

    /**
     * Get the file of the thumbnail of the message.
     *
     * If the thumbnail is not cached yet, it is decoded from the embedded data of the message
     * and cached.
     *
     * @param messageId Message ID
     * @return Thumbnail file. Return null if the message does not have a thumbnail.
     */
    public File getThumbnail(String messageId) {
        // Checks the cache first; only on a miss is the thumbnail rebuilt from the media item's
        // embedded data and written back to the cache.
        File thumbnailFile = imageCacheManager.getImageFile(messageId, "thumbnails");

        if (thumbnailFile == null) {
            dbObjectProvider.getDBChatMessage(messageId, managedObjectContext);
            DBMediaItem dbMediaItem = dbObjectProvider.getDBMediaItem(messageId, managedObjectContext);

            if (dbMediaItem != null) {
                EmbeddedData embeddedData = dbMediaItem.getEmbeddedData(objectMapper);

                // Null or empty embedded data means there is no thumbnail, and the method returns
                // null.
                if (embeddedData != null && embeddedData.getData() != null && !embeddedData.getData().isEmpty()) {
                    Bitmap bitmap = bitmapHelper.decodeBitmapFromString(embeddedData.getData());
                    if (bitmap != null) {
                        try {
                            // A cache failure is swallowed and leaves thumbnailFile null, so
                            // callers see the same result as for a message without a thumbnail.
                            thumbnailFile = imageCacheManager.cacheImage(messageId, "thumbnails", bitmap);
                        } catch (M800ImageCacheManager.CacheException e) {
                        }
                    }
                }
            }
        }

        return thumbnailFile;
    }

    public Bitmap getThumbnailBitmap(String messageId) {
        // Goes through getThumbnail, so a thumbnail missing from the cache is first rebuilt from
        // the embedded data and then decoded.
        return bitmapHelper.decodeBitmapFromSource(new M800FileSource(getThumbnail(messageId)));
    }

    /**
     * Get the file of the preview image of the message.
     *
     * If the preview image is not cached yet, it is generated from the local file of the message.
     *
     * @param messageId Message ID
     * @return Preview image file. Return null if no preview image is cached and the message does not have a local file.
     */
    public File getPreviewImage(String messageId) {
        // A cached preview is used first; otherwise one is generated from the local file, but only
        // when that path exists and is a regular file.
        File previewFile = imageCacheManager.getImageFile(messageId, "previews");

        if (previewFile == null) {
            File localFile = getLocalFile(messageId);

            if (localFile != null) {
                // A fresh File is built from the path and checked, so a stale database path or a
                // directory leads to null instead of a generation attempt.
                File file = new File(localFile.getPath());

                if (file.exists() && file.isFile()) {
                    previewFile = generatePreviewFile(messageId, new M800FileSource(file));
                }
            }
        }

        return previewFile;
    }

    /**
     * Generate a preview image from a local object file
     *
     * @param messageId Message ID
     */
    private File generatePreviewFile(String messageId, M800Source fileSource) {
        // The MIME type of the source selects the generator; ModuleImpl sets up image, video and
        // audio generators plus an unknown fallback in the provider.
        String mimeType = mimeTypeRetriver.getMimeType(fileSource);
        return previewImageGeneratorProvider.getFileHandlerByMimeType(mimeType).generatePreviewImage(messageId, fileSource);
    }

    /**
     * Try to generate thumbnail file for a given source of image.
     * @param messageId - The message id of thumbnail to be generated from.
     * @param originalImageSource - The source of image the thumbnail is generated from.
     * @return The cached thumbnail file, or null if caching failed.
     */
    public @Nullable File generateThumbnailImage(@Nonnull String messageId, @Nonnull M800Source originalImageSource) {
        // The same limit is used for width and height, so the sampled bitmap fits in a square of
        // that size; the size limit is passed to the decoder as well.
        int thumbnailMaxPx = fileConfigs.getMaxThumbnailDimension();

        Bitmap thumbnailBitmap = bitmapHelper.decodeSampledBitmapFromSource(originalImageSource, thumbnailMaxPx, thumbnailMaxPx, fileConfigs.getMaxThumbnailFileSize());

        File file = null;
        try {
            // A cache failure is swallowed and null is returned.
            file = imageCacheManager.cacheImage(messageId, "thumbnails", thumbnailBitmap);
        } catch (M800ImageCacheManager.CacheException e) {}

        return file;
    }

    /**
     * Get the file that is downloaded from a message. Return null if the attached file is not
     * downloaded.
     *
     * @param messageId Message ID
     * @return File object that is downloaded from the given message ID. Return null if the message
     *         does not have a downloaded file.
     */
    public File getDownloadedFile(String messageId) {
        // Without a media item there is no attachment record, so the result is null.
        DBMediaItem dbMediaItem = dbObjectProvider.getDBMediaItem(messageId, managedObjectContext);
        if (dbMediaItem == null) {
            return null;
        }

        EmbeddedFile embeddedFile = dbMediaItem.getEmbeddedFile(objectMapper);

        return findExistingFile(messageId, embeddedFile);
    }

    /**
     * Rebuilds the path that downloadFileContent writes to and returns it only if a regular file
     * is there.
     */
    private File findExistingFile(String messageId, EmbeddedFile embeddedFile) {
        // Return null directly while the file is still downloading
        if (isDownloading(messageId)) {
            return null;
        }

        if (embeddedFile == null) {
            return null;
        }

        File destinationFile = null;

        // Builds the path the same way downloadFileContent does, from the type directory plus
        // buildFileName, so a finished download is found again without a stored path.
        try {
            DBChatMessage dbChatMessage = dbObjectProvider.getDBChatMessage(messageId, managedObjectContext);

            // An IOException here leaves destinationFile null, and the check below then turns that
            // into a null result.
            File destinationDirectory = getDirectoryForType(dbChatMessage.getType());

            String fileName = buildFileName(messageId, embeddedFile.getMimeType(), embeddedFile.getName());

            destinationFile = new File(destinationDirectory, fileName);

        } catch (IOException e) {
            //DO NOTHING
        }

        // Only an existing regular file counts; anything else returns null.
        if (destinationFile == null || !destinationFile.exists() || !destinationFile.isFile()) {
            return null;
        } else {
            return destinationFile;
        }
    }

    /**
     * A stored local path wins over the rebuilt download path, and the stored path is returned
     * without checking that it exists.
     */
    public File getLocalFile(String messageId) {
        DBMediaItem dbMediaItem = dbObjectProvider.getDBMediaItem(messageId, managedObjectContext);
        if (dbMediaItem == null) {
            return null;
        }

        String fileLocalPath = dbMediaItem.getFileLocalPath();
        EmbeddedFile embeddedFile = dbMediaItem.getEmbeddedFile(objectMapper);

        File videoFile = null;

        // Computed even when fileLocalPath is set, and it is null while the message is in
        // downloadItems.
        File downloadedFile = findExistingFile(messageId, embeddedFile);

        if (fileLocalPath != null) {
            videoFile = new File(fileLocalPath);

        } else  if (downloadedFile != null) {
            videoFile = downloadedFile;
        }

        return videoFile;
    }

    /**
     * Download a file sync with the resultant file returned
     *
     * Note: it's better to call it in a non-ui thread,
     * or the app will freeze until the download complete
     *
     * @param messageId Message ID
     * @return The resultant file, return null if any exception happens during downloading process
     */
    public File downloadFileSync(String messageId) {
        // Blocks on the Future from downloadFile, so it shares any download already running for
        // the message; failures inside the task arrive as ExecutionException and give null.
        File resultFile = null;

        try {
            resultFile = downloadFile(messageId).get();
        } catch (InterruptedException e) {
            logger.e(TAG, e);

            // Restores the interrupt flag that was cleared when InterruptedException was thrown,
            // so callers further up can see it.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            logger.e(TAG, e);
        }

        return resultFile;
    }

    /**
     * Maps the content type to a subdirectory, e.g. audio to <downloadDirectory>/audio, creating
     * it with mkdirs if needed; any other type returns null.
     */
    private File getDirectoryForType(IM800Message.MessageContentType type) throws IOException {
        String destinationDir = null;

        switch(type) {

            case video:
                destinationDir = DIRECTORY_VIDEO;
                break;
            case audio:
                destinationDir = DIRECTORY_AUDIO;
                break;
            case image:
                destinationDir = DIRECTORY_IMAGE;
                break;
            case file:
                destinationDir = DIRECTORY_FILE;
                break;

            default:
                // Unsupported
                break;
        }

        File updirectory = null;
        if (destinationDir != null) {
            updirectory = new File(downloadDirectory, destinationDir);
            if (!updirectory.exists()) {
                // The result of mkdirs is only logged, because the exists and isDirectory check
                // below decides; that check also accepts a directory created at the same time by
                // another thread.
                boolean mkdir = updirectory.mkdirs();
                logger.d(TAG, "Build dir " + updirectory.getAbsolutePath() + ", result:" + mkdir);
            }
            // A path that exists but is a plain file, or that could not be created, gives null,
            // which callers treat as having no destination.
            if (!updirectory.exists() || !updirectory.isDirectory()) {
                updirectory = null;
            }
        }

        return updirectory;
    }

    /**
     * To download the file with message id
     *
     * @param pMessageId - The id of message that the file coming from.
     * @return A {@link Future task} representing pending completion of the download task.
     *         The resultant file is accessible via {@link Future#get()}
     */
    public synchronized Future<File> downloadFile(final String pMessageId) {
        // A null ID throws NullPointerException, and a missing download directory throws
        // IllegalArgumentException before anything is queued.
        Preconditions.checkNotNull(pMessageId);
        if (downloadDirectory == null) {
            throw new IllegalArgumentException("Download directory has not been set. Call setDownloadDirectory(...) to set the directory.");
        }

        // The lookup and the put run under the same lock, so concurrent calls for one message
        // share a single Future instead of starting two downloads.
        DownloadItem existing = downloadItems.get(pMessageId);
        if (existing != null) {
            return existing.future;

        } else {
            // A new flag for each run; removeDownloadItem compares this exact instance, so an old
            // run that ends late cannot remove a newer entry for the same message.
            final AtomicBoolean cancelled = new AtomicBoolean();
            final Callable<File> runnable = new Callable<File>() {

                @Override
                public File call() throws Exception {
                    try {
                        // Uses this task's own cancel flag, which stays valid after
                        // cancelFileDownload() removes the entry.
                        return downloadFileContent(pMessageId, cancelled);
                    } catch (Exception e) {
                        // Logged and then rethrown, so Future.get reports it as an
                        // ExecutionException.
                        logger.e(TAG, e);
                        throw e;
                    }
                }
            };

            try {
                FutureTask<File> task = new FutureTask<>(runnable);

                // The entry must be in the map before the task is submitted. Otherwise
                // isDownloading() could run before it exists.
                downloadItems.put(pMessageId, new DownloadItem(task, cancelled));

                scheduler.submitToBackgroundThread(task);

                // The returned task is the same object stored in the map, so later calls and
                // downloadFileSync get this Future.
                return task;
            } catch (Exception e) {
                //This should not happen.
                throw new IllegalStateException("not supposed to be here.");
            }
        }
    }

    /**
     * Sets the run's flag, which downloadFileContent passes to the download helper, and removes
     * the entry at once, so isDownloading turns false and the next downloadFile starts a new run;
     * the Future itself is not cancelled.
     */
    public void cancelFileDownload(String messageId) {
        DownloadItem item = downloadItems.get(messageId);
        if (item != null) {
            item.cancelled.set(true);
            downloadItems.remove(messageId);
        }
    }

    /**
     * Removes the entry only if it still holds this run's flag; it is synchronized with
     * downloadFile, so this check cannot interleave with a new put for the same message.
     */
    private synchronized void removeDownloadItem(String messageId, AtomicBoolean cancelled) {
        DownloadItem item = downloadItems.get(messageId);
        if (item != null && item.cancelled == cancelled) {
            downloadItems.remove(messageId);
        }
    }

    /**
     * Only sets the flag; an unknown ID is ignored.
     */
    public void cancelFileUpload(String messageId) {
        AtomicBoolean cancelled = uploadCancellableMap.get(messageId);
        if (cancelled != null) {
            cancelled.set(true);
        }
    }

    /**
     * True from the put in downloadFile until removeDownloadItem or cancelFileDownload drops the
     * entry.
     */
    public boolean isDownloading(String messageId) {
        return downloadItems.containsKey(messageId);
    }

    public boolean isUploading(String messageId) {
        AtomicBoolean cancelled = uploadCancellableMap.get(messageId);
        // A cancelled upload reads as not uploading, even while its entry is still in the map.
        return cancelled != null && !cancelled.get();
    }

    /**
     * Runs on the background thread. It reuses an existing local file, reports failure when there
     * is no URL, and otherwise downloads into the type directory, saves the local path and builds
     * a preview.
     */
    private File downloadFileContent(String messageId, AtomicBoolean cancelled) throws IOException {
        // Check local path first
        File destinationFile = getLocalFile(messageId);
        if (destinationFile != null) {
            // Each early exit removes the entry itself, because no DownloadListener callback will
            // run to do it.
            removeDownloadItem(messageId, cancelled);
            return destinationFile;
        }

        DBChatMessage dbChatMessage = dbObjectProvider.getDBChatMessage(messageId, managedObjectContext);
        DBMediaItem dbMediaItem = dbObjectProvider.getDBMediaItem(messageId, managedObjectContext);

        EmbeddedFile embeddedFile = dbMediaItem.getEmbeddedFile(objectMapper);

        if (embeddedFile == null || embeddedFile.getUrl() == null) {
            // No file to download
            removeDownloadItem(messageId, cancelled);
            // Called directly on the background thread, unlike DownloadListener, which posts to
            // the main thread; status -1 and a null URL mark that there was no file to fetch.
            transferListeners.transferFailed(dbChatMessage.getRoomId(),
                    dbChatMessage.getMessageId(),
                    -1,
                    null,
                    IM800Message.MessageDirection.INCOMING);

            // destinationFile is null here, so the Future yields null.
            return destinationFile;
        }

        File destinationDirectory = getDirectoryForType(dbChatMessage.getType());

        DownloadListener listener = new DownloadListener(dbChatMessage.getMessageId(), dbChatMessage.getRoomId(), embeddedFile.getUrl());
        // Sharing the run's flag lets the listener's removeDownloadItem call match this run's
        // entry.
        listener.cancelled = cancelled;

        if (destinationDirectory != null) {
            String fileName = buildFileName(messageId, embeddedFile.getMimeType(), embeddedFile.getName());

            destinationFile = new File(destinationDirectory, fileName);
            // Blocks until the helper finishes, fails or sees the cancel flag; the listener
            // callbacks remove the map entry and notify listeners.
            fileDownloadHelper.downloadFileSync(embeddedFile.getUrl(), destinationFile.getPath(), listener, cancelled);

            // Only a file that exists after the helper returns is recorded; saving the path lets
            // getLocalFile return it directly next time.
            if (destinationFile != null && destinationFile.exists() && destinationFile.isFile()) {
                dbMediaItem.setFileLocalPath(destinationFile.getPath());
                managedObjectContext.addManagedObject(dbMediaItem);
                managedObjectContext.saveContext();

                // Fills the preview cache now; the returned file is not used.
                getPreviewImage(messageId);
            }
        } else {
            // When there is no directory for this type, failure is reported through the listener
            // with -1, so the entry is removed and listeners are told; destinationFile stays null.
            listener.transferFailed(-1, null);
        }
        return destinationFile;
    }

    /**
     * Mirrors transfer and processing progress into the foreground task manager, keyed by message
     * ID and by a task type derived from the direction.
     */
    private class ForegroundTasksListener implements FileMessageSender.ProcessFileListener, M800MessageFileTransferListener {
        private long lastUpdateTime;

        // Action codes passed to M800MessageFileTransferInfo: 0 processing, 1 started, 2 transferred, 3 finished, 4 failed

        @Override
        public void transferStarted(String roomId, String messageId, String localPath, long size, IM800Message.MessageDirection direction) {
            // Start state: zero bytes transferred of the given size, with -1 because there is no
            // status code yet.
            foregroundTaskManager.setForegroundTask(messageId, getTaskType(direction), TRANSFER_STARTED_MESSAGE, buildTaskBundle(M800MessageFileTransferInfo.STATUS_STARTED, roomId, messageId, 0, size, -1));
        }

        @Override
        public void transferred(String roomId, String messageId, long transferedBytes, long size, IM800Message.MessageDirection direction) {
            // Throttled to one update per 500 ms, with lastUpdateTime shared by all transfers;
            // e.g. events at 0, 200 and 600 ms after the first post the first and the third.
            if (lastUpdateTime == 0 || System.currentTimeMillis() - lastUpdateTime >= 500) {
                lastUpdateTime = System.currentTimeMillis();
                foregroundTaskManager.setForegroundTask(messageId, getTaskType(direction), TRANSFERRING_MESSAGE, buildTaskBundle(M800MessageFileTransferInfo.STATUS_TRANSFERRING, roomId, messageId, transferedBytes, size, -1));
            }
        }

        @Override
        public void transferFinished(String roomId, String messageId, int statusCode, String localPath, String url, IM800Message.MessageDirection direction) {
            // Posts the final state and then removes the task, both with the same task type.
            foregroundTaskManager.setForegroundTask(messageId, getTaskType(direction), TRANSFER_COMPLETED_MESSAGE, buildTaskBundle(M800MessageFileTransferInfo.STATUS_FINISHED, roomId, messageId, 0, 0, statusCode));
            foregroundTaskManager.removeForegroundTask(messageId, getTaskType(direction));
        }

        @Override
        public void transferFailed(String pRoomId, String messageId, int statusCode, String url, IM800Message.MessageDirection direction) {
            // Same pattern as finishing: the failed state is posted, then the task is removed.
            foregroundTaskManager.setForegroundTask(messageId, getTaskType(direction), TRANSFER_FAILED_MESSAGE, buildTaskBundle(M800MessageFileTransferInfo.STATUS_FAILED, pRoomId, messageId, 0, 0, statusCode));
            foregroundTaskManager.removeForegroundTask(messageId, getTaskType(direction));
        }

        @Override
        public void onProcessFileStarted(String roomId, String messageId) {
            // Processing events come from the outgoing sender, so the upload task type is used
            // directly.
            foregroundTaskManager.setForegroundTask(messageId, TASK_TYPE_UPLOAD, PROCESSING_MESSAGE, buildTaskBundle(M800MessageFileTransferInfo.STATUS_PROCESSING, roomId, messageId, 0, 0, -1));
        }

        @Override
        public void onProcessFileFinished(String roomId, String messageId) {
            // Changes no foreground task; it only writes a log line.
            logger.d(TAG, "process finished");
        }

        @Override
        public void onProcessFileFailed(String roomId, String messageId) {
            // Drops the upload task without posting a failed status first.
            foregroundTaskManager.removeForegroundTask(messageId, TASK_TYPE_UPLOAD);
        }

        private String getTaskType(IM800Message.MessageDirection direction) {
            return direction == IM800Message.MessageDirection.INCOMING ? TASK_TYPE_DOWNLOAD : TASK_TYPE_UPLOAD;
        }

        /**
         * Wraps the progress values in a parcelable stored under EXTRA_TRANSFER_INFO.
         */
        private Bundle buildTaskBundle(int action, String pRoomId, String messageId, long transferedBytes, long totalSize, int statusCode) {
            Bundle bundle = new Bundle();
            M800MessageFileTransferInfo info = new M800MessageFileTransferInfo(pRoomId, messageId, transferedBytes, totalSize, statusCode, action);
            bundle.putParcelable(EXTRA_TRANSFER_INFO, info);
            return bundle;
        }
    }

    /**
     * Pairs the Future handed to callers with the cancel flag whose identity removeDownloadItem
     * checks.
     */
    private static class DownloadItem {
        Future<File> future;
        AtomicBoolean cancelled;

        public DownloadItem(Future<File> future, AtomicBoolean cancelled) {
            this.future = future;
            this.cancelled = cancelled;
        }
    }

    /**
     * The collaborators the manager needs, supplied all at once to the private constructor.
     */
    interface Module {

        DbObjectProvider getDbObjectProvider();

        ManagedObjectContext getContext();

        M800ImageCacheManager getImageFileManager();

        MimeTypeRetriver getMimeTypeRetriver();

        PreviewImageGeneratorProvider getPreviewImageGeneratorProvider();

        FileConfigs getFileConfigs();

        M800BitmapHelper getBitmapHelper();

        ObjectMapper getObjectMapper();

        Logger getLogger();

        FileDownloadHelper getFileDownloadHelper();

        ElvavoScheduler getScheduler();

        M800ForegroundTaskManager getForegroundTaskManager();


    }

    /**
     * Default wiring: logger, file configs and scheduler come from the ChatModuleImpl singleton,
     * the caches and task manager come from their own singletons, and the other helpers are
     * created new.
     */
    static class ModuleImpl implements Module {

        DbObjectProvider dbObjectProvider;

        ManagedObjectContext managedObjectContext;

        M800ImageCacheManager imageCacheManager;

        MimeTypeRetriver mimeTypeRetriver;

        PreviewImageGeneratorProvider previewImageGeneratorProvider;

        FileConfigs fileConfigs;

        M800BitmapHelper bitmapHelper;

        ObjectMapper objectMapper;

        Logger logger;

        FileDownloadHelper fileDownloadHelper;

        ElvavoScheduler scheduler;

        M800ForegroundTaskManager foregroundTaskManager;

        private static ModuleImpl create() {
            return new ModuleImpl();
        }

        ModuleImpl() {

            final ChatModule chatModule = ChatModuleImpl.getInstance();

            dbObjectProvider = new DbObjectProvider();

            managedObjectContext = new ManagedObjectContext();

            imageCacheManager = M800ImageCacheManager.getInstance();

            mimeTypeRetriver = new MimeTypeRetriver();

            logger = chatModule.getLogger();

            fileDownloadHelper = new FileDownloadHelper(logger);

            // A single factory, cache, bitmap helper and set of file configs is shared by all four
            // preview generators.
            MediaDataRetriverFactory mediaDataRetriverFactory = new MediaDataRetriverFactory();

            fileConfigs = chatModule.getFileConfigs();

            bitmapHelper = new M800BitmapHelper(logger);

            final ImagePreviewImageGenerator imageFileHandler = new ImagePreviewImageGenerator(mediaDataRetriverFactory,
                    imageCacheManager,
                    bitmapHelper,
                    fileConfigs);

            final AudioPreviewImageGenerator audioFileHandler = new AudioPreviewImageGenerator(mediaDataRetriverFactory,
                    imageCacheManager,
                    bitmapHelper,
                    fileConfigs);

            final VideoPreviewImageGenerator videoFileHandler = new VideoPreviewImageGenerator(mediaDataRetriverFactory,
                    imageCacheManager,
                    bitmapHelper,
                    fileConfigs);

            final UnknownPreviewImageGenerator unavailablePreviewFileHandler = new UnknownPreviewImageGenerator(mediaDataRetriverFactory,
                    imageCacheManager,
                    bitmapHelper,
                    fileConfigs);

            // Arguments go in the order image, video, audio, unknown fallback, then a
            // FileMimeTypeMatcher, which differs from the order in which the generators were
            // built.
            previewImageGeneratorProvider = new PreviewImageGeneratorProvider(imageFileHandler,
                    videoFileHandler,
                    audioFileHandler,
                    unavailablePreviewFileHandler,
                    new FileMimeTypeMatcher());

            objectMapper = new ObjectMapper();

            scheduler = chatModule.getScheduler();

            foregroundTaskManager = M800ForegroundTaskManager.getInstance();
        }

        @Override
        public DbObjectProvider getDbObjectProvider() {
            return dbObjectProvider;
        }

        @Override
        public ManagedObjectContext getContext() {
            return managedObjectContext;
        }

        @Override
        public M800ImageCacheManager getImageFileManager() {
            return imageCacheManager;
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
        public FileConfigs getFileConfigs() {
            return fileConfigs;
        }

        @Override
        public M800BitmapHelper getBitmapHelper() {
            return bitmapHelper;
        }

        @Override
        public ObjectMapper getObjectMapper() {
            return objectMapper;
        }

        @Override
        public Logger getLogger() {
            return logger;
        }

        @Override
        public FileDownloadHelper getFileDownloadHelper() {
            return fileDownloadHelper;
        }

        @Override
        public ElvavoScheduler getScheduler() {
            return scheduler;
        }

        @Override
        public M800ForegroundTaskManager getForegroundTaskManager() {
            return foregroundTaskManager;
        }
    }

    /**
     * Sends each event to every registered entry; each FilteredTransferListener applies its own
     * filter. The copy-on-write set lets listeners be added or removed during dispatch, and each
     * loop runs over a snapshot.
     */
    private static class TransferListenersWrapper implements M800MessageFileTransferListener {

        private final Set<FilteredTransferListener> listeners = new CopyOnWriteArraySet<>();

        void addListener(M800MessageFileTransferListener listener, M800MessageFileTransferFilter filter) {
            // Adding a listener that is already present, by equality, does nothing, so the filter
            // it was first added with stays in force.
            listeners.add(new FilteredTransferListener(filter, listener));
        }

        void removeListener(M800MessageFileTransferListener listener) {
            // A probe with a null filter works because equality looks only at the wrapped
            // listener.
            listeners.remove(new FilteredTransferListener(null, listener));
        }

        @Override
        public void transferStarted(String roomId, String messageId, String localPath, long size, IM800Message.MessageDirection direction) {
            for (final M800MessageFileTransferListener listener : listeners) {
                listener.transferStarted(roomId, messageId, localPath, size, direction);
            }
        }

        @Override
        public void transferred(String roomId, String messageId, long transferedBytes, long total, IM800Message.MessageDirection direction) {
            for (final M800MessageFileTransferListener listener : listeners) {
                listener.transferred(roomId, messageId, transferedBytes, total, direction);
            }
        }

        @Override
        public void transferFinished(String roomId, String messageId, int statusCode, String localPath, String url, IM800Message.MessageDirection direction) {
            for (final M800MessageFileTransferListener listener : listeners) {
                listener.transferFinished(roomId, messageId, statusCode, localPath, url, direction);
            }
        }

        @Override
        public void transferFailed(String roomId, String messageId, int statusCode, String url, IM800Message.MessageDirection direction) {
            for (final M800MessageFileTransferListener listener : listeners) {
                listener.transferFailed(roomId, messageId, statusCode, url, direction);
            }
        }
    }

    /**
     * Passes an event on only when the filter accepts its room, message and direction.
     */
    private static class FilteredTransferListener implements M800MessageFileTransferListener {

        private M800MessageFileTransferFilter filter;
        private M800MessageFileTransferListener listener;

        public FilteredTransferListener(M800MessageFileTransferFilter filter, M800MessageFileTransferListener listener) {
            this.filter = filter;
            this.listener = listener;
        }

        @Override
        public void transferStarted(String roomId, String messageId, String localPath, long size, IM800Message.MessageDirection direction) {
            if (filter.filter(roomId, messageId, direction)) {
                listener.transferStarted(roomId, messageId, localPath, size, direction);
            }
        }

        @Override
        public void transferred(String roomId, String messageId, long transferedBytes, long total, IM800Message.MessageDirection direction) {
            if (filter.filter(roomId, messageId, direction)) {
                listener.transferred(roomId, messageId, transferedBytes, total, direction);
            }
        }

        @Override
        public void transferFinished(String roomId, String messageId, int statusCode, String localPath, String url, IM800Message.MessageDirection direction) {
            if (filter.filter(roomId, messageId, direction)) {
                listener.transferFinished(roomId, messageId, statusCode, localPath, url, direction);
            }
        }

        @Override
        public void transferFailed(String roomId, String messageId, int statusCode, String url, IM800Message.MessageDirection direction) {
            if (filter.filter(roomId, messageId, direction)) {
                listener.transferFailed(roomId, messageId, statusCode, url, direction);
            }
        }

        /**
         * Equality and hashCode depend only on the wrapped listener, so each listener can be
         * registered once and removed without its filter.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof FilteredTransferListener
                    && listener.equals(((FilteredTransferListener) other).listener);
        }

        @Override
        public int hashCode() {
            return listener.hashCode();
        }
    }

    /**
     * Adapts the helper's progress callbacks to the wrapper, posting each event to the main thread
     * with the INCOMING direction.
     */
    private class DownloadListener implements ProgressListener {

        private String messageId;
        private String roomId;
        private String url;

        /**
         * Taken from transferStarted so transferred can report a total; it is 0 until then.
         */
        private long fileSize;
        /**
         * Set by downloadFileContent after construction; it must be the same instance as the one
         * in the map entry.
         */
        private AtomicBoolean cancelled;

        public DownloadListener(String messageId, String roomId, String url) {
            this.messageId = messageId;
            this.roomId = roomId;
            this.url = url;
        }

        @Override
        public void transferStarted(final String localPath, final long size) {
            // Recorded on the calling thread before posting, so later transferred events carry the
            // size.
            fileSize = size;

            scheduler.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    transferListeners.transferStarted(roomId, messageId, localPath, size, IM800Message.MessageDirection.INCOMING);
                }
            });
        }

        @Override
        public void transferred(final long transferedBytes) {
            scheduler.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    transferListeners.transferred(roomId, messageId, transferedBytes, fileSize, IM800Message.MessageDirection.INCOMING);
                }
            });
        }

        @Override
        public void transferFinished(final int statusCode, final String url, final String localPath) {
            // The entry is removed on the helper's thread before the main-thread post, so
            // listeners reacting to the event already see isDownloading return false.
            removeDownloadItem(messageId, cancelled);

            scheduler.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    transferListeners.transferFinished(roomId, messageId, statusCode, localPath, url, IM800Message.MessageDirection.INCOMING);
                }
            });
        }

        @Override
        public void transferFailed(final int statusCode, String localPath) {
            // Removes the entry and deletes any partial file before notifying listeners, so
            // findExistingFile never reports a file left by a failed download.
            removeDownloadItem(messageId, cancelled);

            if (localPath != null) {
                File failedFile = new File(localPath);
                if (failedFile.exists()) {
                    failedFile.delete();
                }
            }

            scheduler.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Reports the URL given at construction, not one from the helper.
                    transferListeners.transferFailed(roomId, messageId, statusCode, url, IM800Message.MessageDirection.INCOMING);
                }
            });
        }
    }

    /**
     * Gives messageId, a dot, then the extension from the MIME type, falling back to the extension
     * taken from the original name when the MIME lookup is empty; because the ID is the base name,
     * one message always maps to the same file name, which lets findExistingFile rebuild it.
     */
    private String buildFileName(String messageId, String mimeType, String name) {
        final String extension = mimeTypeRetriver.getExtensionFromMimeType(mimeType);
        return messageId + "." + (TextUtils.isEmpty(extension) ? mimeTypeRetriver.getExtensionFromUrl(name) : extension);
    }
}
