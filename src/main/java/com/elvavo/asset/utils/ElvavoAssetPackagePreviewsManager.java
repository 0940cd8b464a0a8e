/*
 * Fetches an item's preview images, preferring a local copy. getItemPreviews first asks the parser
 * to read the item's folder under previewsPath. If that yields previews, the listener gets them at
 * once. Otherwise the folder is prepared and preview.zip is downloaded into it, and when the
 * transfer finishes the parser unpacks it and notifies the listener.
 */
package com.elvavo.asset.utils;

import com.elvavo.asset.IGetItemPreviewsListener;
import com.elvavo.asset.dto.IAssetPackagePreviews;
import com.elvavo.filetransfer.FileDownload;
import com.elvavo.filetransfer.ProgressListener;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ElvavoAssetPackagePreviewsManager implements IAssetPackagePreviewsManager {
    private static final String PREVIEW_ZIP_NAME = "preview.zip";

    private IAssetPackagePreviewsParser previewsParser;

    public ElvavoAssetPackagePreviewsManager() {
        previewsParser = new ElvavoAssetPackagePreviewsParser();
    }

    @Override
    public void getItemPreviews(@Nonnull final String itemId,
                                @Nonnull String previewUrl,
                                @Nonnull String previewsPath,
                                @Nullable final IGetItemPreviewsListener listener) {
        // Try to load from local storage
        final File folder = new File(previewsPath, itemId);
        IAssetPackagePreviews assetPackagePreviews = previewsParser.parseFolder(folder);

        if (assetPackagePreviews != null) {
            if (listener != null) {
                listener.onFinished(assetPackagePreviews);
            }
            return;
        }

        // If not in cache, download from MFS
        if (!folder.isDirectory()) {
            // A plain file with the folder's name is removed so mkdirs can create the directory in
            // its place.
            if (folder.isFile()) {
                folder.delete();
            }

            folder.mkdirs();
        }

        final File zipFile = new File(folder, PREVIEW_ZIP_NAME);

        FileDownload.downloadFromMfsAsync(previewUrl, zipFile.getAbsolutePath(), new ProgressListener() {
            @Override
            public void transferred(long num) {
            }

            @Override
            public void transferStarted(String filePath, long num) {
            }

            @Override
            public void transferFinished(int code, String url, String localPath) {
                File downloadedFile = new File(localPath);
                // previewsParser is read when the transfer finishes, so a parser set by
                // setPreviewParser during the download is the one used.
                previewsParser.parseItemPreviews(downloadedFile, folder, listener);
            }

            @Override
            public void transferFailed(int code, String localPath) {
                if (listener != null) {
                    // Only the transfer failure code reaches the listener; the progress callbacks
                    // above do nothing.
                    listener.onFailed("HTTP failed: " + code);
                }
            }
        });
    }

    /**
     * Sets an override ZIP parsing method for reading the previews.
     * Calling this method with null parser provides the default one: {@link ElvavoAssetPackagePreviewsParser}
     */
    public void setPreviewParser(@Nullable IAssetPackagePreviewsParser previewsParser) {
        if (previewsParser == null) {
            this.previewsParser = new ElvavoAssetPackagePreviewsParser();
        } else {
            this.previewsParser = previewsParser;
        }
    }
}
