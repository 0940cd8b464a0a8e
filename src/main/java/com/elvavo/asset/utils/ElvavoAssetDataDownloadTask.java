/*
 * Holds one asset download request: category id, asset id and the target zip file. Its key, the
 * category id followed by the asset id, is what the downloader uses to find listeners and cancel
 * requests.
 */
package com.elvavo.asset.utils;

import com.elvavo.filetransfer.IElvavoDownloaderTask;

import java.io.File;

import javax.annotation.Nonnull;

class ElvavoAssetDataDownloadTask implements IElvavoDownloaderTask {
    protected final String categoryId;
    protected final String assetId;
    protected final File downloadLocation;

    public ElvavoAssetDataDownloadTask(@Nonnull String categoryId,
            @Nonnull String assetId, @Nonnull File downloadLocation) {
        this.categoryId = categoryId;
        this.assetId = assetId;
        this.downloadLocation = downloadLocation;
    }

    @Override
    public String geTaskKey() {
        return categoryId + assetId;
    }

}
