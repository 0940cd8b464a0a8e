package com.elvavo.asset.utils;

import com.elvavo.asset.IGetItemPreviewsListener;
import com.elvavo.asset.dto.IAssetPackagePreviews;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds IAssetPackagePreviews either from a downloaded zip, reported through the listener, or
 * from an already extracted folder, returned directly.
 */
public interface IAssetPackagePreviewsParser {
    /**
     * Parse previews files from given zip file
     */
    void parseItemPreviews(@Nonnull File zipFile, @Nonnull File targetFolder,
            @Nullable IGetItemPreviewsListener listener);

    /**
     * Prepares {@link IAssetPackagePreviews} from given previews folder
     *
     * @return null, if targetFolder is not an actual directory
     */
    @Nullable
    IAssetPackagePreviews parseFolder(@Nonnull File targetFolder);
}
