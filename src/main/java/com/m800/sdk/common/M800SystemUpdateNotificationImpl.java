package com.m800.sdk.common;

import com.m800.sdk.IM800SystemUpdateNotification;

/**
 * Values of a version upgrade notice, filled from the server's upgrade message.
 */
class M800SystemUpdateNotificationImpl implements IM800SystemUpdateNotification {
    private String updateUrl;
    private boolean critical;
    private String releaseNotes;
    private int major;
    private int minor;
    private int patch;

    @Override
    public String getUpdateUrl() {
        return updateUrl;
    }

    void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    @Override
    public boolean isCritical() {
        return critical;
    }

    void setCritical(boolean critical) {
        this.critical = critical;
    }

    @Override
    public String getReleaseNotes() {
        return releaseNotes;
    }

    void setReleaseNotes(String releaseNotes) {
        this.releaseNotes = releaseNotes;
    }

    @Override
    public int getMajor() {
        return major;
    }

    void setMajor(int major) {
        this.major = major;
    }

    @Override
    public int getMinor() {
        return minor;
    }

    void setMinor(int minor) {
        this.minor = minor;
    }

    @Override
    public int getPatch() {
        return patch;
    }

    void setPatch(int patch) {
        this.patch = patch;
    }
}
