/*
 * Adds the media-file fields of an SDK media chat message to the generic message wrapper. It also
 * exposes the message thumbnail as a domain BitmapWrapper.
 */
package com.data.ellanix.tng.consumer.model.m800;

import android.graphics.Bitmap;

import com.data.ellanix.tng.consumer.model.BitmapWrapperImpl;
import com.domain.sinodynamic.tng.consumer.model.BitmapWrapper;
import com.domain.sinodynamic.tng.consumer.model.im.IMMediaMessage;
import com.m800.sdk.chat.IM800MediaChatMessage;

public class M800IMMediaMessageWrapper extends M800IMMessageWrapper implements IMMediaMessage {
    private IM800MediaChatMessage mediaMessage;

    public M800IMMediaMessageWrapper(IM800MediaChatMessage msg) {
        super(msg);
        this.mediaMessage = msg;
    }

    @Override
    public String getMediaFileURL() {
        return (mediaMessage != null) ?
            mediaMessage.getMediaFileURL() :
            null;
    }

    @Override
    public float getMediaFileDuration() {
        return (mediaMessage != null) ?
            mediaMessage.getMediaFileDuration() :
            -1;
    }

    @Override
    public long getMediaFileSize() {
        return (mediaMessage != null) ?
            mediaMessage.getMediaFileSize() :
            -1;
    }

    @Override
    public String getThumbnailPath() {
        return null;
    }

    /**
     * Returns null instead of a wrapper when the message yields no thumbnail bitmap, and also when
     * reading the thumbnail throws NullPointerException.
     */
    public BitmapWrapper getThumbnail(){
        Bitmap aImage = null;

        try {
            aImage = mediaMessage.getThumbnail();
        } catch (NullPointerException e) {}

        return (aImage != null)?
            new BitmapWrapperImpl(mediaMessage.getThumbnail()):
            null;
    }

    /**
     * Used by toString; values go through %s, so a duration of 2.5f prints as 2.5 and a null URL
     * prints as null.
     */
    public String getRepr() {
        return String.format("mediaFileDuration: %s fileSize: %s thumbnailPath: %s mediaFileUrl: %s",
            getMediaFileDuration(), getMediaFileSize(), getThumbnailPath(), getMediaFileURL());
    }

    @Override
    public String toString() {
        return "M800IMMediaMessageWrapper{" +
            this.getRepr() +
            "}";
    }
}
