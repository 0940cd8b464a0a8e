/*
 * Reports the start of a transfer with the source file path and its size.
 */
package com.domain.sinodynamic.tng.consumer.model.im.file.transfer;

public class FileTransferStartedStatus extends FileTransferStatus {
    private String mFilePath;   // 源文件
    private long mFileSize;

    /**
     * The file size is a long, so sizes above the int range fit.
     */
    public FileTransferStartedStatus(Status status, String filePath, long fileSize) {
        super(status);
        this.mFilePath = filePath;
        this.mFileSize = fileSize;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public long getFileSize() {
        return mFileSize;
    }
}
