/*
 * Reports a failed upload or download with a numeric code and the local file path involved.
 */
package com.domain.sinodynamic.tng.consumer.model.im.file.transfer;

public class FileTransferFailedStatus extends FileTransferStatus {

    private int mCode;
    private String mLocalPath;

    /**
     * Stores status as given, without checking that it is FAILED.
     */
    public FileTransferFailedStatus(Status status, int code, String localPath) {
        super(status);
        this.mCode = code;
        this.mLocalPath = localPath;
    }

    public int getCode() {
        return mCode;
    }

    public String getLocalPath() {
        return mLocalPath;
    }
}
