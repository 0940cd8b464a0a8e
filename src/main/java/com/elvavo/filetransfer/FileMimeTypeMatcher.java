/*
 * Classifies a MIME type string as image, audio, video or unknown by its top-level prefix.
 */
package com.elvavo.filetransfer;

import javax.annotation.Nonnull;

public class FileMimeTypeMatcher {
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_VIDEO = 2;

    public static final int TYPE_UNKNOWN = 10;

    private static final String IMAGE_MIME_PREFIX = "image/";
    private static final String AUDIO_MIME_PREFIX = "audio/";
    private static final String VIDEO_MIME_PREFIX = "video/";

    public int getFileType(@Nonnull String mimeType) {
        int type;
        // startsWith is case-sensitive, so "image/png" is TYPE_IMAGE but "Image/png", or "image"
        // without the slash, is TYPE_UNKNOWN.
        if (mimeType.startsWith(IMAGE_MIME_PREFIX)) {
            type = TYPE_IMAGE;
        } else if (mimeType.startsWith(AUDIO_MIME_PREFIX)) {
            type = TYPE_AUDIO;
        } else if (mimeType.startsWith(VIDEO_MIME_PREFIX)) {
            type = TYPE_VIDEO;
        } else {
            type = TYPE_UNKNOWN;
        }

        return type;
    }
}
