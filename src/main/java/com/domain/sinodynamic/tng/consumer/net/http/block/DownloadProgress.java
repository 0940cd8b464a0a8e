/*
 * Immutable snapshot of a download: an int progress value paired with a lifecycle status, with
 * toString printing both for logging.
 */
package com.domain.sinodynamic.tng.consumer.net.http.block;

public class DownloadProgress {

    private int progress = 0;
    private Status status;

    public int getProgress() {
        return progress;
    }

    public Status getStatus() {
        return status;
    }

    public DownloadProgress(int progress, Status status) {
        this.progress = progress;
        this.status = status;
    }

    @Override
    public String toString() {
        return "DownloadProgress{" +
                "progress=" + progress +
                ", status=" + status +
                '}';
    }

    /**
     * Download lifecycle stages, ending in either FINISH or FINISHED_WITH_ERROR.
     */
    public enum Status {
        STARTED, PROGRESS, FINISH, FINISHED_WITH_ERROR
    }
}
