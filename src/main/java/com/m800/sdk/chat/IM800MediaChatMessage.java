package com.m800.sdk.chat;

import android.graphics.Bitmap;

/**
 * Interface to represent a media chat message.
 */
public interface IM800MediaChatMessage extends IM800ChatMessage {
    /**
     * Get media file duration from the chat message.
     * @return Duration of the media file.
     */
    float getMediaFileDuration();

    /**
     * Get the file size of the media file.
     * @return File size of the media file.
     */
    long getMediaFileSize();

    /**
     * Get the URL of the media file.
     * @return URL of the media file.
     */
    String getMediaFileURL();

    /**
     * Get the mime type of the media file.
     * @return Mime type of the media file.
     */

    String getMimeType();
    /**
     * Retrieve the thumbnail image from the media chat message.
     *
     * @return Bitmap object of the thumbnail image.
     */
    Bitmap getThumbnail();
}
