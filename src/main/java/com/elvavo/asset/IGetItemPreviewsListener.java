package com.elvavo.asset;

import com.elvavo.asset.dto.IAssetPackagePreviews;

import javax.annotation.Nonnull;

/**
 * Callback for a preview request. onFinished always gets non-null previews, and onFailed gets a
 * text reason.
 */
public interface IGetItemPreviewsListener {
    /**
     * Get item previews finished callback
     * @param packagePreviews data structure of asset package previews
     */
    void onFinished(@Nonnull IAssetPackagePreviews packagePreviews);

    /**
     * Get item previews failed callback
     * @param reason the reason of failure
     */
    void onFailed(String reason);
}
