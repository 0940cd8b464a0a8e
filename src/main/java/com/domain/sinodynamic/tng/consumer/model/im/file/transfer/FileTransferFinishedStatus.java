/*
 * Reports a completed transfer with a code, the remote URL and the local path, on top of the
 * shared status and task ID.
 */
package com.domain.sinodynamic.tng.consumer.model.im.file.transfer;

public class FileTransferFinishedStatus extends FileTransferStatus {

    private int mCode;
    private String mUrl;
    private String mLocalPath;

    /**
     * Stores status as given; nothing checks that it is FINISHED.
     */
    public FileTransferFinishedStatus(Status status, int code, String url, String localPath) {
        super(status);
        this.mCode = code;
        this.mUrl = url;
        this.mLocalPath = localPath;
    }

    public int getCode() {
        return mCode;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getLocalPath() {
        return mLocalPath;
    }
}
