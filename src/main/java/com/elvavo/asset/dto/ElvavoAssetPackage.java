/*
 * Read-only view of one stored asset package, built from a package database row and its list of
 * asset rows. Positional accessors index straight into the asset list, and package-level getters
 * read the package row. Lookups by asset id go through a map from id to row that is built on first
 * use and then reused.
 */
package com.elvavo.asset.dto;

import com.google.common.collect.Maps;
import com.elvavo.database.DBStoreItemAsset;
import com.elvavo.database.DBStoreItemPackage;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ElvavoAssetPackage implements IAssetPackage {
    private final DBStoreItemPackage itemPackage;
    private final List<DBStoreItemAsset> assetList;

    public ElvavoAssetPackage(@Nonnull DBStoreItemPackage itemPackage, @Nonnull List<DBStoreItemAsset> assetList) {
        // These asserts run only when assertions are enabled; otherwise null arguments are stored
        // as given.
        assert itemPackage != null;
        assert assetList != null;

        this.itemPackage = itemPackage;
        this.assetList = assetList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAssetId(@Nonnegative int assetPosition) throws IndexOutOfBoundsException {
        // Positions outside 0..size()-1 throw IndexOutOfBoundsException from List.get.
        return assetList.get(assetPosition).getAssetId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPreviewIconPath(@Nonnegative int assetPosition) throws IndexOutOfBoundsException {
        return assetList.get(assetPosition).getImagePath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public File getAssetFile(@Nonnegative int assetPosition, boolean skipValidationCheck) throws IndexOutOfBoundsException {
        return assetList.get(assetPosition).getFile(skipValidationCheck);
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public String getPackageTabIconPath() {
        return itemPackage.getTabIconPath();
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public String getPackageIconUri() {
        return itemPackage.getPackageIconUri();
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public String getName(@Nullable String countryCode) {
        // Tries the requested code, then the "en" entry; e.g. names {"en":"Emoji","de":"Smileys"}
        // with "fr" gives "Emoji", and null comes back when neither key has a value.
        Map<String, String> names = itemPackage.getNames();
        String name = names.get(countryCode);

        if (name == null) {
            name = names.get("en");
        }

        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public Map<String, String> getNames() {
        return itemPackage.getNames();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType() {
        return itemPackage.getCategoryId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPackageId() {
        return itemPackage.getItemId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDefaultPackage() {
        return itemPackage.getIsDefault();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size() {
        return assetList.size();
    }

    /**
     * Filled by buildAssetMap on the first id lookup and never rebuilt, so assets added later to
     * the list returned by getDBAssetList are not found by id.
     */
    private Map<String, DBStoreItemAsset> assetMap = null;

    @Override
    public boolean containAsset(@Nonnull String assetId) {
        buildAssetMap();
        return assetMap.containsKey(assetId);
    }

    public DBStoreItemAsset getAsset(@Nonnull String assetId) {
        buildAssetMap();
        return assetMap.get(assetId);
    }

    @Nonnull
    public DBStoreItemPackage getDbStoreItemPackage() {
        return itemPackage;
    }

    @Nonnull
    public List<DBStoreItemAsset> getDBAssetList() {
        // Returns the list the package holds, not a copy, so changes made through it affect the
        // positional accessors.
        return assetList;
    }

    private void buildAssetMap() {
        if (assetMap == null) {
            assetMap = Maps.newHashMap();
            for (DBStoreItemAsset dbStoreItemAsset : assetList) {
                // If two rows share an asset id, the later one in the list replaces the earlier
                // one in the map.
                assetMap.put(dbStoreItemAsset.getAssetId(), dbStoreItemAsset);
            }
        }
    }
}
