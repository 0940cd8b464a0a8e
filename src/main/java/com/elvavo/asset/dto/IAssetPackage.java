package com.elvavo.asset.dto;

import java.io.File;
import java.util.Map;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Read-only view of an installed asset package. Assets are addressed by position from 0 to size()
 * - 1, and position-based getters throw IndexOutOfBoundsException outside that range. The package
 * id equals the store item id. getName and getNames may return null.
 */
public interface IAssetPackage {
    /**
     * Get asset id<br>
     *
     * @throws IndexOutOfBoundsException - if the assetPosition is out of range (assetPosition < 0 || assetPosition >= size())
     */
    String getAssetId(@Nonnegative int assetPosition) throws IndexOutOfBoundsException;

    /**
     * Get asset preview icon path<br>
     *
     * @throws IndexOutOfBoundsException - if the assetPosition is out of range (assetPosition < 0 || assetPosition >= size())
     */
    String getPreviewIconPath(@Nonnegative int assetPosition) throws IndexOutOfBoundsException;

    /**
     * Get asset data
     *
     * @throws IndexOutOfBoundsException - if the assetPosition is out of range (assetPosition < 0 || assetPosition >= size())
     */
    File getAssetFile(@Nonnegative int assetPosition, boolean skipValidationCheck) throws IndexOutOfBoundsException;

    /**
     * Get package tab icon path<br>
     * @return tab icon path
     */
    String getPackageTabIconPath();

    /**
     * Get package icon drawable Uri<br>
     *
     * @return URI path
     */
    String getPackageIconUri();

    /**
     * Get package name for a country code<br>
     *
     * @return Localized name
     */
    @Nullable
    String getName(@Nullable String countryCode);

    /**
     * Get package names<br>
     *
     * @return Localized names
     */
    @Nullable
    Map<String, String> getNames();

    /**
     * Get asset resource type<br>
     *
     * @return asset resource type
     */
    String getType();

    /**
     * Get package id<br>
     *
     * @return package id (store item id)
     */
    String getPackageId();

    /**
     * If the package is default<br>
     *
     * @return the package is default
     */
    boolean isDefaultPackage();

    /**
     * Number of assets<br>
     *
     * @return number of assets
     */
    int size();

    /**
     * Check asset is included in the package
     *
     * @param assetId target asset id
     * @return true if the asset is included in the package
     */
    boolean containAsset(@Nonnull String assetId);
}
