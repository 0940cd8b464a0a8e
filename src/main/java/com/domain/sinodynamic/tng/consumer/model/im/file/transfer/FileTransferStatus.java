/*
 * Base of the transfer status classes: a Status value plus a task ID.
 */
package com.domain.sinodynamic.tng.consumer.model.im.file.transfer;

public class FileTransferStatus {

    private String mTaskUUIDStr;   // 上传或下载任务的ID
    private Status mStatus;

    public FileTransferStatus(Status status) {
        this.mStatus = status;
    }

    public String getTaskUUIDStr() {
        return mTaskUUIDStr;
    }

    /**
     * Returns this as the base type, so a chained call such as new
     * FileTransferFailedStatus(...).setTaskUUIDStr(id) needs a cast to reach subclass getters; the
     * ID stays null until this is called.
     */
    public FileTransferStatus setTaskUUIDStr(String taskUUID) {
        this.mTaskUUIDStr = taskUUID;
        return this;
    }

    public enum Status {
        STARTED, TRANSFERRING, FAILED, FINISHED
    }

}
