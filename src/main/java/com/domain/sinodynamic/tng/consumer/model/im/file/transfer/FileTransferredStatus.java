/*
 * Reports transfer progress as bytes moved so far against the total size.
 */
package com.domain.sinodynamic.tng.consumer.model.im.file.transfer;

public class FileTransferredStatus extends FileTransferStatus {

    private long mTransferredBytes;   // 已传输的字节数
    private long mFileSize;   // 总共大小

    /**
     * Both counts are stored as given; nothing keeps transferredBytes at or below fileSize.
     */
    public FileTransferredStatus(Status status, long transferredBytes, long fileSize) {
        super(status);
        this.mTransferredBytes = transferredBytes;
        this.mFileSize = fileSize;
    }

    public long getTransferredBytes() {
        return mTransferredBytes;
    }

    public long getFileSize() {
        return mFileSize;
    }
}
