/*
 * Media chat message exposing the file URL, duration, size and MIME type taken from the view's
 * embedded file, plus a thumbnail fetched by message id on demand. updateData can later overwrite
 * URL, duration and size from a Bundle whose keys are ChatMessageValue names, each with a string
 * value.
 */
package com.m800.sdk.chat.impl;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.m800.sdk.chat.IM800MediaChatMessage;
import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.filetransfer.M800MessageFileManager;

import java.util.Date;

class M800MediaChatMessageImpl extends M800ChatMessageImpl implements IM800MediaChatMessage {
    private static final String TAG = M800MediaChatMessageImpl.class.getSimpleName();
    private String mediaFileUrl;
    private float mediaFileDuration;
    private long mediaFileSize;
    private String mimeType;
    private M800MessageFileManager fileMessageManager;

    M800MediaChatMessageImpl(DBChatMessageView dbChatMessageView, M800ChatRoomUtils chatRoomUtils,
                             M800MessageFileManager fileMessageManager) {
        super(dbChatMessageView, chatRoomUtils);

        EmbeddedFile embeddedFile = dbChatMessageView.getEmbeddedFile();
        this.fileMessageManager = fileMessageManager;
        // With no embedded file, the fields keep their defaults: null URL and MIME type, 0
        // duration and 0 size.
        if (embeddedFile != null) {
            setMediaFileUrl(embeddedFile.getUrl());
            setMediaFileDuration(embeddedFile.getDuration());
            setMediaFileSize(embeddedFile.getSize());
            setMimeType(embeddedFile.getMimeType());
        }
    }

    private void setMediaFileUrl(String mediaFileUrl) {
        this.mediaFileUrl = mediaFileUrl;
    }

    private void setMediaFileDuration(float duration) {
        this.mediaFileDuration = duration;
    }

    private void setMediaFileSize(long size) {
        this.mediaFileSize = size;
    }

    private void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String getMediaFileURL() {
        return mediaFileUrl;
    }

    @Override
    public float getMediaFileDuration() {
        return mediaFileDuration;
    }

    @Override
    public long getMediaFileSize() {
        return mediaFileSize;
    }

    @Override
    public Bitmap getThumbnail() {
        // Not cached; every call asks the file manager again.
        return fileMessageManager.getThumbnailBitmap(getMessageID());
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public void updateData(Bundle data) {
        Object valueObj;
        String valueStr;

        // Keys are processed one at a time. Unknown names are logged and skipped, and a failure on
        // one value does not stop the others.
        for (String key : data.keySet()) {
            ChatMessageValue enumValue = null;
            try {
                enumValue = ChatMessageValue.valueOf(key);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "IllegalArgumentException bundle key: " + key);
            }

            if (enumValue == null) {
                continue;
            }

            try {
                // A missing or non-String entry gives null here, and the numeric cases then throw
                // into the catch below.
                valueStr = data.getString(key);

                switch (enumValue) {
                    case Date:
                        // Epoch milliseconds as decimal text, for example "1000" gives one second
                        // after the epoch.
                        setDate(new Date(Long.parseLong(valueStr)));
                        break;
                    case SenderJID:
                        setSenderJID(valueStr);
                        break;
                    case RecipientJID:
                        setRecipientJID(valueStr);
                        break;
                    case Status:
                        valueObj = IM800Message.MessageStatus.valueOf(valueStr);
                        setStatus(getChatRoomUtils().toMessageStatus((IM800Message.MessageStatus) valueObj));
                        break;
                    case IsDisplayed:
                        // Only the exact string "1" counts as displayed.
                        valueObj = TextUtils.equals(valueStr, "1");
                        setDisplayed((Boolean) valueObj);
                        break;
                    case MediaFileDuration:
                        // Parsed as decimal text, for example "12.5" gives 12.5. A malformed value
                        // is logged and the old duration is kept.
                        valueObj = Float.valueOf(valueStr);
                        setMediaFileDuration((Float) valueObj);
                        break;
                    case MediaFileSize:
                        valueObj = Long.valueOf(valueStr);
                        setMediaFileSize((Long) valueObj);
                        break;
                    // The URL is stored as given, including null. There is no MIME type case, so
                    // the MIME type comes only from the constructor.
                    case MediaFileURL:
                        setMediaFileUrl(valueStr);
                        break;
                    // Other enum keys, such as EphemeralTTL, are ignored by media messages.
                    default:
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to update data", e);
            }
        }
    }
}
