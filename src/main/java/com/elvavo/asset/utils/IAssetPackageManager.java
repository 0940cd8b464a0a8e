package com.elvavo.asset.utils;

import com.elvavo.asset.dto.IAssetPackage;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates, lists, reorders and deletes asset packages. Each package is identified by its store
 * item ID.
 */
public interface IAssetPackageManager {
    /**
     * Returns null when no package is stored for the item ID.
     */
    @Nullable
    IAssetPackage getAssetPackage(String itemId);

    /**
     * Never returns null. Returns an empty list when the category has no packages.
     */
    @Nonnull
    List<IAssetPackage> getAssetPackages(@Nonnull String categoryId);

    /**
     * Parse asset package zip from given asset item ID
     * @param itemId asset item ID
     * @param contentZip content asset zip
     * @param extractFolder content extract location
     * @param isDefault true if is preset asset
     * @param localizedNames package names in different languages
     * @param packageIconUri the uri to the package icon thumbnail
     * @return true if parsed success
     */
    boolean parseAssetPackage(@Nonnull String itemId, @Nonnull File contentZip,
            @Nonnull File extractFolder, boolean isDefault,
            @Nullable Map<String, String> localizedNames,
            @Nullable String packageIconUri);

    /**
     * Delete asset package depends by item ID
     */
    boolean deleteAssetPackage(@Nonnull String itemId);

    /**
     * Updating packages order with the position of its index in the list.
     * @param packages sorted package list
     * @return true if updated.
     */
    boolean savePackagesOrder(List<IAssetPackage> packages);
}
