package com.domain.sinodynamic.tng.consumer.model.im;

import com.domain.sinodynamic.tng.consumer.model.BitmapWrapper;

/**
 * A chat message carrying a media file (image, audio, video).
 */
public interface IMMediaMessage extends IMMessage {
    String getMediaFileURL();

    float getMediaFileDuration();

    long getMediaFileSize();

    String getThumbnailPath();

    BitmapWrapper getThumbnail();
}
