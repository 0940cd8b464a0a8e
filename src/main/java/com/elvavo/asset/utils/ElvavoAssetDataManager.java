package com.elvavo.asset.utils;

import com.elvavo.database.DBStoreItemAsset;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.filetransfer.ProgressListener;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Answers asset queries from the asset's database record and starts downloads through the shared
 * ElvavoAssetDataDownloader.
 */
public class ElvavoAssetDataManager implements IAssetDataManager {

    @Override
    public boolean isAssetLoaded(@Nonnull String categoryId, @Nonnull String assetId,
            boolean skipFileValidation) {

        // Loaded means the database record yields a file. With skipFileValidation set, that file
        // may not exist on disk.
        return getAssetFile(categoryId, assetId, skipFileValidation) != null;
    }

    @Override
    public boolean isAssetLoading(@Nonnull String categoryId, @Nonnull String assetId) {

        // Asks the downloader for its own listener of the request, which it holds even when the
        // download was started with a null listener.
        return ElvavoAssetDataDownloader.getInstance().getProgressListener(categoryId + assetId) != null;
    }

    /**
     * Get asset file from local storage
     * @param skipFileValidation Skip checking if the file exists or not
     */
    @Override
    public File getAssetFile(@Nonnull String categoryId, @Nonnull String assetId,
            boolean skipFileValidation) {

        DBStoreItemAsset asset = ManagedObjectFactory.StoreAssetManagement
                .getAsset(categoryId, assetId, new ManagedObjectContext(), false);

        // Returns null when there is no record for the pair.
        return asset == null ? null : asset.getFile(skipFileValidation);
    }

    /**
     * Try to get asset file path from local storage, or download it from server
     * if needed.
     *
     * If the asset file does not exist in local storage, at beginning, the
     * method will return false. Developer can connect this progress listener up
     * to progress bar in the UI. When the file download finished, the progress
     * listener receives the resource file path.
     *
     * @param categoryId
     *            Category ID, will make it lowercase automatically.
     * @param assetId
     *            Asset ID
     * @param assetFolder
     *            Downloaded package extract floder, must be write-able.
     * @param progressListener
     *            Progress listener. Nullable.
     * @param skipFileValidation Skip checking if the file exists or not
     * @return true if the resource file already exists in local storage,
     *         false if a download was scheduled.
     */
    @Override
    public boolean getAssetDataPath(@Nonnull String categoryId, @Nonnull String assetId,
            @Nonnull File assetFolder, @Nullable ProgressListener progressListener, boolean skipFileValidation) {
        boolean isLoaded = false;

        File assetFile = getAssetFile(categoryId, assetId, skipFileValidation);

        // No local file: schedules a download into assetFolder and returns false. The path arrives
        // later through progressListener.
        if (assetFile == null) {
            ElvavoAssetDataDownloader downloader = ElvavoAssetDataDownloader
                    .getInstance();
            downloader.put(categoryId, assetId, progressListener, assetFolder);
        } else {
            if (progressListener != null) {
                // Already present: the listener is called synchronously with code 0 and a null
                // url. This lets one callback handle both the cached case and the downloaded case.
                progressListener.transferFinished(0, null,
                        assetFile.getAbsolutePath());
            }

            isLoaded = true;
        }

        return isLoaded;
    }

    /**
     * Try to get progress listener of running download task.
     * If there is no running task, return null.
     * @return Progress listener object, null if not running download task.
     */
    @Nullable
    @Override
    public ProgressListener getAssetProgressListener(@Nonnull String categoryId, @Nonnull String assetId) {

        ElvavoAssetDataDownloader fileDownloader = ElvavoAssetDataDownloader.getInstance();
        ProgressListener progressListener = fileDownloader.getProgressListener(categoryId, assetId);

        return progressListener;
    }

}
