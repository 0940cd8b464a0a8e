/*
 * Pairs the server applying, which carries the download attributes, with the file the item package
 * is downloaded to.
 */
package com.elvavo.store;

import com.elvavo.channel.packet.store.dto.ServerApplying;
import com.elvavo.filetransfer.IElvavoDownloaderTask;

import java.io.File;

import javax.annotation.Nonnull;

class ElvavoStoreDownloadTask implements IElvavoDownloaderTask {
    protected final ServerApplying serverApplying;
    protected final File downloadLocation;

    public ElvavoStoreDownloadTask(@Nonnull ServerApplying serverApplying,
                                    @Nonnull File downloadLocation) {
        this.serverApplying = serverApplying;
        this.downloadLocation = downloadLocation;
    }

    /**
     * The key is the applying's item id, so tasks are identified per item.
     */
    @Override
    public String geTaskKey() {
        return serverApplying.getItem();
    }
}
