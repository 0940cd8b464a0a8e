/*
 * Contract for converting a file before upload: FileMessageSender uses the first processor that
 * accepts, uploads processFile's result, and keeps or deletes that result according to
 * shouldKeepProcessedFile.
 */
package com.elvavo.chat.outgoing.file;

import com.elvavo.chat.outgoing.exception.M800ProcessFileException;

import java.io.File;

public interface M800OutgoingFileProcessor {

    boolean canProcessFile(String messageId, File file, String mimeType);

    boolean shouldKeepProcessedFile();

    File processFile(String messageId, File file) throws M800ProcessFileException;
}
