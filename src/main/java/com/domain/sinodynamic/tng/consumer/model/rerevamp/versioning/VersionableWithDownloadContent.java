/*
 * Adds a download path and an unzip path to the versioned, availability-flagged record.
 * MenuControlHelper gathers these objects by dependency key from a map.
 */
package com.domain.sinodynamic.tng.consumer.model.rerevamp.versioning;

public class VersionableWithDownloadContent extends VersionableWithAvailability {

    private String downloadPath;
    private String unzipPath;

    public String getDownloadPath() {
        return downloadPath;
    }

    /**
     * Returns this subtype, so the two path setters can be chained together. They cannot follow an
     * inherited setter in a chain without a cast.
     */
    public VersionableWithDownloadContent setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
        return this;
    }

    public String getUnzipPath() {
        return unzipPath;
    }

    public VersionableWithDownloadContent setUnzipPath(String unzipPath) {
        this.unzipPath = unzipPath;
        return this;
    }

    /**
     * Unlike its parents, this toString also prints the inherited version, minVersion and
     * availability through their getters.
     */
    @Override
    public String toString() {
        return "VersionableWithDownloadContent{" +
                "downloadPath='" + downloadPath + '\'' +
                ", unzipPath='" + unzipPath + '\'' +
                ", version='" + getVersion() + '\'' +
                ", minVersion='" + getMinVersion() + '\'' +
                ", available='" + isAvailable() + '\'' +
                '}';
    }

}
