/*
 * Event that pairs a download link or key with a boolean status. Both values are fixed at
 * construction and read back through getters, and toString prints both for logging.
 */
package com.ellanix.tng.base.events;

import com.domain.sinodynamic.tng.consumer.event.eventbus.BaseEvent;

public class DownloadComplete extends BaseEvent {
    private String downloadLinkOrKey;
    private boolean status;

    public DownloadComplete(String downloadLinkOrKey, boolean status) {
        this.downloadLinkOrKey = downloadLinkOrKey;
        this.status = status;
    }

    public String getDownloadLinkOrKey() {
        return downloadLinkOrKey;
    }

    public boolean isStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "DownloadComplete{" +
                "downloadLinkOrKey='" + downloadLinkOrKey + '\'' +
                ", status=" + status +
                '}';
    }
}
