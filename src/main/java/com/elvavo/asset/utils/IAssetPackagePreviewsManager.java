/*
 * Declares one call that loads an item's preview images from a URL into a local folder and reports
 * them to an optional listener.
 */
package com.elvavo.asset.utils;

import com.elvavo.asset.IGetItemPreviewsListener;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface IAssetPackagePreviewsManager {
    void getItemPreviews(@Nonnull String itemId, @Nonnull String previewUrl,
            @Nonnull String previewsPath, @Nullable IGetItemPreviewsListener listener);
}
