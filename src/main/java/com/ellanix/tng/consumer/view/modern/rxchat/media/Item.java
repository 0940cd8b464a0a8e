/*
 * An immutable, serializable value describing a media file: its content type, its URI as a string,
 * its size and its duration. Storing the URI as a String keeps the object serializable;
 * getContentUri parses it on each call, and isImage and isVideo compare the content type.
 */
package com.ellanix.tng.consumer.view.modern.rxchat.media;

import android.net.Uri;

import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;

import java.io.Serializable;

public class Item implements Serializable {

    private static final long serialVersionUID = 1L;

    public final IMMessage.ContentType mimeType;
    public final String stringUri;
    public final long size;
    public final float duration;

    public Item(IMMessage.ContentType mimeType, String stringUri, long size, float duration) {
        this.mimeType = mimeType;
        this.stringUri = stringUri;
        this.size = size;
        this.duration = duration;
    }

    public Uri getContentUri() {
        return Uri.parse(stringUri);
    }

    /**
     * Throws NullPointerException if mimeType is null, and so does isVideo.
     */
    public boolean isImage() {
        return mimeType.equals(IMMessage.ContentType.Image);
    }

    public boolean isVideo() {
        return mimeType.equals(IMMessage.ContentType.Video);
    }
}
