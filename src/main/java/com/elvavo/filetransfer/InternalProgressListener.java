/*
 * Callbacks for a single file transfer. FileUpload calls transferStarted, then transferred with
 * running byte counts, and ends with transferFailed or transferFinished, reading the KEY_FILE_ID
 * entry from the server's parsed reply.
 */
package com.elvavo.filetransfer;

import com.elvavo.chat.outgoing.M800Source;

import java.util.Map;

import javax.annotation.Nonnull;

public interface InternalProgressListener {

    public static final String KEY_FILE_ID = "fileId";
    public static final String KEY_FILE_URL = "fileUrl";
    public static final String KEY_THUMB_URL = "thumbUrl";
    public static final String KEY_EXPIRES = "expires";

    void transferStarted(M800Source source, long totalLength);
    void transferred(long totalRead);
    void transferFailed(int errorCode, M800Source source);
    void transferFinished(int statusCode, String url, M800Source source, @Nonnull Map<String, String> fileInfoMap);
}
