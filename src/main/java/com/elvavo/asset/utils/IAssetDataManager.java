package com.elvavo.asset.utils;

import com.elvavo.filetransfer.ProgressListener;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Looks up asset files by category ID and asset ID, and downloads them when they are not stored
 * locally. All five methods take the same pair of IDs. Download results reach callers only through
 * ProgressListener callbacks, so a caller learns the final file path from transferFinished rather
 * than from a return value.
 */
public interface IAssetDataManager {

    /**
     * Check asset file is already loaded
     * @param skipFileValidation Skip checking if the file exists or not
     */
    boolean isAssetLoaded(@Nonnull String categoryId, @Nonnull String assetId,
            boolean skipFileValidation);

    /**
     * Check asset file is scheduled to download but not yet start loading
     * @return downloading task exists for given categoryId and assetId or not.
     */
    boolean isAssetLoading(@Nonnull String categoryId, @Nonnull String assetId);

    /**
     * Get asset file from local storage.
     * @param skipFileValidation Skip checking if the file exists or not
     */
    File getAssetFile(@Nonnull String categoryId, @Nonnull String assetId,
            boolean skipFileValidation);

    /**
     * Get asset file path, download from server if local file is not available.
     * @param skipFileValidation Skip checking if the file exists or not
     * @return true/false if asset file already loaded to local or not.
     */
    boolean getAssetDataPath(@Nonnull String categoryId, @Nonnull String assetId,
            @Nonnull File assetFolder, @Nullable ProgressListener progressListener,
            boolean skipFileValidation);

    /**
     * Try to get progress listener of running download task.
     * If there is no running task, return null.
     * @return Progress listener object, null if not running download task.
     */
    @Nullable
    ProgressListener getAssetProgressListener(@Nonnull String categoryId,
            @Nonnull String assetId);
}
