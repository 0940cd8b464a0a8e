package com.m800.sdk.common;

/**
 * Progress of a file upload or download.
 */
public interface IM800FileTransferListener {
    void transferStarted(String filePath, long size);

    void transferred(long transferredBytes, long totalBytes);

    void transferFinished(int code, String url, String filePath);

    void transferFailed(int code, String filePath);
}
