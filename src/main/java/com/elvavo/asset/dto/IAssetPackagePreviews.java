package com.elvavo.asset.dto;

import javax.annotation.Nonnegative;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Previews of an asset package<br>
 */
@KeepPublicClassMembers
public interface IAssetPackagePreviews {
    /**
     * Get asset id<br>
     *
     * @throws IndexOutOfBoundsException - if the assetPosition is out of range (assetPosition < 0 || assetPosition >= size())
     */
    String getAssetId(@Nonnegative int assetPosition) throws IndexOutOfBoundsException;

    /**
     * Asset preview icon image path<br>
     * @return the asset preview icon path
     */
    String getPreviewIconPath(@Nonnegative int assetPosition) throws IndexOutOfBoundsException;

    /**
     * Get asset resource type<br>
     *
     * @return asset resource type
     */
    String getType();

    /**
     * Number of assets<br>
     * @return number of assets
     */
    @Nonnegative int size();
}
