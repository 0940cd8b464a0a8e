/*
 * Runs asset archive downloads through one shared downloader with four worker threads, then
 * unpacks each archive and records it. put builds a task and wraps the caller's listener. The base
 * class later hands the task to processRequest, which starts the transfer. The wrapper's
 * transferFinished then unzips the archive, checks the extracted folder and stores it on the
 * asset's database record before telling the caller. Lookup and cancellation build the same
 * category-plus-asset key that the task returns.
 */
package com.elvavo.asset.utils;

import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.filetransfer.FileDownload;
import com.elvavo.filetransfer.ElvavoDownloader;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.store.ElvavoStoreDownloadError;
import com.elvavo.utils.ElvavoFileUtil;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class ElvavoAssetDataDownloader extends
        ElvavoDownloader<ElvavoAssetDataDownloadTask> {

    private static final int threadCount = 4;
    private static ElvavoAssetDataDownloader instance = null;

    public static synchronized ElvavoAssetDataDownloader getInstance() {
        if (instance == null) {
            instance = new ElvavoAssetDataDownloader();
        }
        return instance;
    }

    private ElvavoAssetDataDownloader() {
        super(threadCount, 0);
    }

    public void put(@Nonnull String categoryId, @Nonnull String assetId,
                    @Nullable ProgressListener progressListener, @Nonnull File downloadFolder) {
        // For folder /d and asset a1, the archive goes to /d/a1.zip and is extracted into /d/a1.
        // The wrapper carries that extract folder through to the finish callback.
        File downloadFile = new File(downloadFolder, assetId + ".zip");
        ElvavoAssetDataDownloadTask task = new ElvavoAssetDataDownloadTask(categoryId, assetId, downloadFile);

        File extractFolder = new File(downloadFolder, assetId);
        super.download(task, new WrapedProgressListener(task, progressListener, extractFolder));
    }

    @Override
    protected void processRequest(@Nonnull ElvavoDownloader.ElvavoDownloaderListener<ElvavoAssetDataDownloadTask> downloaderListener) {
        ElvavoAssetDataDownloadTask task = downloaderListener.getDownloadTask();
        // The category id is lowercased for the server path but not for the task key. So category
        // Stickers with asset a1 requests /resources/stickers/a1, while the key stays Stickersa1.
        String resourcePath = "/resources/" + task.categoryId.toLowerCase()
                + "/" + task.assetId;
        String downloadLocation = task.downloadLocation.getAbsolutePath();
        FileDownload.downloadFromMfsAsync(resourcePath, downloadLocation, downloaderListener);
    }


    @Nullable
    public ProgressListener getProgressListener(@Nonnull String categoryId, @Nonnull String assetId) {
        // put stores a WrapedProgressListener, which this cast relies on. Unwrapping it returns
        // the caller's listener, which is null both when no request is known and when the request
        // was started without a listener.
        WrapedProgressListener listener = (WrapedProgressListener)super.getProgressListener(categoryId + assetId);
        return listener == null ? null : listener.progressListener;
    }

    public void cancelDownload(@Nonnull String categoryId, @Nonnull String assetId) {
        super.cancelDownload(categoryId + assetId);
    }

    /**
     * Forwards progress callbacks to an optional caller listener and replaces the finish step with
     * unpacking and bookkeeping.
     */
    private static class WrapedProgressListener implements ProgressListener {

        private final ElvavoAssetDataDownloadTask downloadTask;
        private final ProgressListener progressListener;
        private final File extractFolder;

        public WrapedProgressListener(@Nonnull ElvavoAssetDataDownloadTask downloadTask,
                @Nullable ProgressListener progressListener, @Nonnull File extractFolder) {
            this.downloadTask = downloadTask;
            this.progressListener = progressListener;
            this.extractFolder = extractFolder;
        }

        @Override
        public void transferStarted(String filePath, long num) {
            if (progressListener != null) {
                progressListener.transferStarted(filePath, num);
            }
        }

        @Override
        public void transferred(long num) {
            if (progressListener != null) {
                progressListener.transferred(num);
            }
        }

        @Override
        public void transferFinished(int code, String url, String localPath) {
            File localFile = new File(localPath);
            // Any failed check turns a finished transfer into a failure. The downloaded path must
            // be a file, the unzip must succeed, and the extract folder must be a readable
            // directory with at least one entry.
            if (!localFile.isFile()
                    || !ElvavoFileUtil.unzipZip(localFile, extractFolder, 5)
                        || !extractFolder.isDirectory()
                        || !extractFolder.canRead()
                        || extractFolder.listFiles().length <= 0) {

                if (progressListener != null) {
                    // The caller gets the archive path with the invalid-content code, and nothing
                    // is written to the database.
                    progressListener.transferFailed(ElvavoStoreDownloadError.InvalidDownloadContent.getCode(), localPath);
                }
            } else {
                // Records the extract folder, not the archive, as the asset's file and saves it in
                // a fresh context, so later getAssetFile lookups find it.
                ManagedObjectContext context = new ManagedObjectContext();
                ManagedObjectFactory.StoreAssetManagement.getAsset(downloadTask.categoryId,
                        downloadTask.assetId, context, true).setFile(extractFolder);
                context.saveContext();

                if (progressListener != null) {
                    // Reports the extract folder path in place of the downloaded archive path.
                    progressListener.transferFinished(code, url, extractFolder.getAbsolutePath());
                }
            }
        }

        @Override
        public void transferFailed(int code, String localPath) {
            if (progressListener != null) {
                progressListener.transferFailed(code, localPath);
            }
        }

    }
}
