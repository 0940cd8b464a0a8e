package com.elvavo.filetransfer;

import com.elvavo.chat.message.IM800Message;

/**
 * Progress of a chat message's file upload or download.
 */
public interface M800MessageFileTransferListener {

    void transferStarted(String roomId, String messageId, String localPath, long size,
                         IM800Message.MessageDirection direction);

    void transferred(String roomId, String messageId, long transferredBytes, long size,
                     IM800Message.MessageDirection direction);

    void transferFinished(String roomId, String messageId, int status, String localPath, String url,
                          IM800Message.MessageDirection direction);

    void transferFailed(String roomId, String messageId, int status, String url,
                        IM800Message.MessageDirection direction);
}
