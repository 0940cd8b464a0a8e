package com.elvavo.asset;

import com.elvavo.Log;
import com.elvavo.asset.dto.IAssetPackage;
import com.elvavo.asset.utils.IAssetDataManager;
import com.elvavo.asset.utils.IAssetPackageManager;
import com.elvavo.asset.utils.IAssetPackagePreviewsManager;
import com.elvavo.asset.utils.ElvavoAssetDataManager;
import com.elvavo.asset.utils.ElvavoAssetPackageManager;
import com.elvavo.asset.utils.ElvavoAssetPackagePreviewsManager;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.store.ElvavoStorefrontManager;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Singleton facade that implements all three manager interfaces by delegating to replaceable
 * implementations. Defaults are used until a setter installs another one.
 */
public class ElvavoAssetManager implements IAssetDataManager, IAssetPackageManager, IAssetPackagePreviewsManager {
    private static volatile ElvavoAssetManager instance = null;

    private IAssetPackagePreviewsManager packagePreviewsManager = new ElvavoAssetPackagePreviewsManager();
    private IAssetPackageManager packageManager = new ElvavoAssetPackageManager();
    private IAssetDataManager assetDataManager = new ElvavoAssetDataManager();

    /**
     * Created lazily on the first call. The field is volatile, so the published instance is
     * visible to other threads.
     */
    public static synchronized ElvavoAssetManager getInstance() {
        if (instance == null) {
            instance = new ElvavoAssetManager();
        }
        return instance;
    }

    private ElvavoAssetManager() {
    }

    /**
     * Get item previews
     *
     * @param serverItem     the server item
     * @param previewsPath   the previews path
     * @param getItemPreviewsListener the listener for callback
     */
    public void getItemPreviews(@Nonnull final ServerItem serverItem, @Nonnull String previewsPath, @Nullable IGetItemPreviewsListener getItemPreviewsListener) {
        // Takes the id and preview URL from the server item and delegates to the id-based
        // overload.
        getItemPreviews(serverItem.getIdentifier(), serverItem.getPreview(), previewsPath, getItemPreviewsListener);
    }

    /**
     * Get item previews
     *
     * @param itemId     the server item id
     * @param previewUrl the previews url
     * @param previewsPath   the previews path
     * @param getItemPreviewsListener the listener for callback
     */
    @Override
    public void getItemPreviews(@Nonnull String itemId, @Nonnull String previewUrl, @Nonnull String previewsPath, @Nullable IGetItemPreviewsListener getItemPreviewsListener) {
        packagePreviewsManager.getItemPreviews(itemId, previewUrl, previewsPath, getItemPreviewsListener);
    }

    /**
     * Get asset packages by type id
     *
     * @param type the type id
     * @return the asset package list
     */
    @Override
    public @Nonnull List<IAssetPackage> getAssetPackages(@Nonnull String type) {
        return packageManager.getAssetPackages(type);
    }

    /**
     * Get asset package by item id
     *
     * @param itemId the item id
     * @return the asset package, or null
     */
    @Override
    public @Nullable IAssetPackage getAssetPackage(@Nonnull String itemId) {
        return packageManager.getAssetPackage(itemId);
    }

    /**
     * Add and parse the asset package resource
     *
     * @param itemId            the item id from store
     * @param downloadFile      asset compressed package file
     * @param extractFolder     asset package decompressed folder
     * @param packageIconUri    asset package icon URI
     * @param isDefaultPackage  whether the package is default
     * @param names             names of all the country code if available
     * @return true if parsed successfully
     */
    @Override
    public boolean parseAssetPackage(@Nonnull String itemId, @Nonnull File downloadFile, @Nonnull File extractFolder, boolean isDefaultPackage, @Nullable Map<String, String> names, @Nullable String packageIconUri) {
        // The annotation is not enforced at runtime. A null id returns false without reaching the
        // package manager.
        if (itemId != null) {
            return packageManager.parseAssetPackage(itemId, downloadFile, extractFolder, isDefaultPackage, names, packageIconUri);
        }
        return false;
    }

    /**
     * Delete asset package and its store item content
     *
     * @param itemId  Item id under package root tag
     * @return true if deleted successfully
     */
    @Override
    public boolean deleteAssetPackage(@Nonnull String itemId) {
        // A null id is logged as a should-never-happen condition and reported as a failed delete.
        if (itemId == null) {
            Log.wtf("itemId is null while deleting asset package");
            return false;
        }

        // Store item content is removed only after the package manager reports success. A failed
        // delete leaves both the package and the store content in place.
        if (packageManager.deleteAssetPackage(itemId)) {
            ElvavoStorefrontManager.deleteItemContentByItemId(itemId);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean savePackagesOrder(@Nonnull List<IAssetPackage> packages) {
        return packageManager.savePackagesOrder(packages);
    }

    /**
     * Get asset data into target folder
     * @param packageId  asset package id
     * @param assetId the asset id in the tag
     * @param targetDestFolder the destination folder
     * @param progressListener progress listener
     * @param skipFileValidation true to skip file validation
     * @return true if successful, false if failed
     */
    @Override
    public boolean getAssetDataPath(@Nonnull String packageId, @Nonnull String assetId, @Nonnull File targetDestFolder, @Nullable ProgressListener progressListener, boolean skipFileValidation) {
        return assetDataManager.getAssetDataPath(packageId, assetId, targetDestFolder, progressListener, skipFileValidation);
    }

    /**
     * Get asset file
     *
     * @param packageId        asset package id
     * @param assetId          the asset id in the tag
     * @param skipFileValidation true to skip file validation
     * @return the asset file
     */
    @Override
    public File getAssetFile(@Nonnull String packageId, @Nonnull String assetId, boolean skipFileValidation) {
        return assetDataManager.getAssetFile(packageId, assetId, skipFileValidation);
    }

    /**
     * Check asset is loaded
     * @param packageId asset package id
     * @param assetId   the asset id in the tag
     * @param skipFileValidation true to skip file validation
     * @return true asset is loaded
     */
    @Override
    public boolean isAssetLoaded(@Nonnull String packageId, @Nonnull String assetId, boolean skipFileValidation) {
        return assetDataManager.isAssetLoaded(packageId, assetId, skipFileValidation);
    }

    /**
     * Check asset is loading
     * @param packageId asset package id
     * @param assetId  the asset id in the tag
     * @return true if asset is loading
     */
    @Override
    public boolean isAssetLoading(@Nonnull String packageId, @Nonnull String assetId) {
        return assetDataManager.isAssetLoading(packageId, assetId);
    }

    /**
     * Give package id and asset id, find the progress listener
     *
     * @param packageId asset package id
     * @param assetId   the asset id in the tag
     * @return progress listener of the asset, or null
     */
    @Override
    public @Nullable ProgressListener getAssetProgressListener(@Nonnull String packageId, @Nonnull String assetId) {
        return assetDataManager.getAssetProgressListener(packageId, assetId);
    }

    /**
     * Set package previews manager
     *
     * @param packagePreviewsManager the package previews manager
     */
    public void setPackagePreviewsManager(@Nullable IAssetPackagePreviewsManager packagePreviewsManager) {
        // Null or this falls back to the default. Delegating to itself would make every call
        // recurse until the stack overflows.
        if (packagePreviewsManager == null || packagePreviewsManager == this) {
            this.packagePreviewsManager = new ElvavoAssetPackagePreviewsManager();
        } else {
            this.packagePreviewsManager = packagePreviewsManager;
        }
    }

    /**
     * Set package manager
     *
     * @param packageManager the package manager
     */
    public void setPackageManager(@Nullable IAssetPackageManager packageManager) {
        // Same rule: null or this reverts to the default package manager, preventing
        // self-delegation.
        if (packageManager == null || packageManager == this) {
            this.packageManager = new ElvavoAssetPackageManager();
        } else {
            this.packageManager = packageManager;
        }
    }

    /**
     * Set asset data manager
     *
     * @param assetDataManager the asset data manager
     */
    public void setAssetDataManager(@Nullable IAssetDataManager assetDataManager) {
        // Same rule: null or this reverts to the default asset data manager, preventing
        // self-delegation.
        if (assetDataManager == null || assetDataManager == this) {
            this.assetDataManager = new ElvavoAssetDataManager();
        } else {
            this.assetDataManager = assetDataManager;
        }
    }
}
