/*
 * Wraps FileDownload.downloadSync for a string URL and returns a File for the target path.
 */
package com.elvavo.filetransfer;

import com.elvavo.utils.Logger;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileDownloadHelper {
    private static final String logTag = FileDownloadHelper.class.getSimpleName();
    private Logger logger;

    public FileDownloadHelper(Logger logger){
        this.logger = logger;
    }

    public File downloadFileSync(String downloadUrl, final String localFileLocation,
                                 ProgressListener delegate, AtomicBoolean cancelHandler){

        try {
            FileDownload.downloadSync(new URI(downloadUrl), localFileLocation,
                    delegate, cancelHandler);
        } catch (URISyntaxException e) {
            // A malformed URL is only logged; no download and no listener call happen.
            logger.e(logTag, e);
        }
        // Built from the path alone, so the File is returned whether or not the download
        // succeeded; the outcome comes through the listener.
        return new File(localFileLocation);
    }
}
