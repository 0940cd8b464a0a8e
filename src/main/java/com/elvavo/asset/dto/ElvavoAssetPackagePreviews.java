/*
 * Jackson-bound list of preview entries for a package, each a map with a "resource" asset id and
 * an "image" path, plus a computed list of absolute icon paths. After deserialization,
 * setIconFolder resolves every image path against a folder, and getPreviewIconPath then prefers
 * those absolute paths over the raw values.
 */
package com.elvavo.asset.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnegative;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class ElvavoAssetPackagePreviews implements IAssetPackagePreviews {
    /* JSON data */
    private String type = null;
    private List<Map<String, String>> previews = null;

    /* Computed fields - absolute icon paths filled by setIconFolder */
    @JsonIgnore
    private final List<String> iconPaths = Lists.newArrayList();

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Map<String, String>> getPreviews() {
        return previews;
    }

    public void setPreviews(List<Map<String, String>> previews) {
        this.previews = previews;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @JsonIgnore
    public String getAssetId(@Nonnegative int assetPosition) throws IndexOutOfBoundsException {
        String assetId = null;

        if (previews != null) {
            Map<String, String> map = previews.get(assetPosition);
            // A missing previews list gives null rather than an exception, but a position outside
            // an existing list still throws from List.get.
            assetId = (map == null) ? null : map.get("resource");
        }

        return assetId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @JsonIgnore
    public String getPreviewIconPath(@Nonnegative int assetPosition) throws IndexOutOfBoundsException {
        String imagePath = null;

        // Positions beyond the computed list fall back to the raw "image" value.
        if ((assetPosition >= 0) && (assetPosition < iconPaths.size())) {
            imagePath = iconPaths.get(assetPosition);
        } else if (previews != null) {
            Map<String, String> map = previews.get(assetPosition);
            imagePath = (map == null) ? null : map.get("image");
        }

        return imagePath;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @JsonIgnore
    public @Nonnegative int size() {
        return (previews == null) ? 0 : previews.size();
    }

    @JsonIgnore
    public void setIconFolder(File iconFolder) throws IOException {
        // Clearing first matters: on pass i the list holds i entries, so getPreviewIconPath(i)
        // reads the raw relative "image" value rather than a resolved one.
        iconPaths.clear();

        for (int i = 0; i < size(); i++) {
            String iconPath = getPreviewIconPath(i);
            File iconFile = new File(iconFolder, iconPath);

            if (iconFile.isFile()) {
                iconPaths.add(iconFile.getAbsolutePath());
            } else {
                // Stops at the first missing file; paths resolved before it stay in iconPaths, and
                // later positions keep returning raw values.
                throw new IOException(iconFile + " cannot be found");
            }
        }
    }
}
