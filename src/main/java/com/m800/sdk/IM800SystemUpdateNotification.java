package com.m800.sdk;

/**
 * A system version update notice pushed by the server.
 */
public interface IM800SystemUpdateNotification {
    String getUpdateUrl();

    boolean isCritical();

    String getReleaseNotes();

    int getMajor();

    int getMinor();

    int getPatch();
}
