package com.elvavo.chat.outgoing.util;

import android.webkit.MimeTypeMap;

import com.elvavo.chat.outgoing.M800Source;

/**
 * Util for retrieve mime type from file path
 */
public class MimeTypeRetriver {
    public String getMimeType(final M800Source src) {
        String mimeType = null;
        final String extension = getExtensionFromUrl(src.getPath());
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(extension.toLowerCase());
        }
        if (mimeType == null) {
            mimeType = "*/*";
        }

        return mimeType;
    }

    public String getExtensionFromMimeType(final String mimeType) {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        return mimeTypeMap.getExtensionFromMimeType(mimeType);
    }

    public String getExtensionFromUrl(final String path) {
        return MimeTypeMap.getFileExtensionFromUrl(extractFileName(path));
    }

    /**
     * Example: " /sdcard/My Photo.JPG" becomes "MyPhoto.JPG". A slash only at index 0 is kept, as
     * in "/a.jpg", and a null path throws on trim.
     */
    private String extractFileName(final String path) {
        String temp = path.trim();
        int lastIndexOfSlash = temp.lastIndexOf('/');
        if (lastIndexOfSlash > 0) {
            temp = temp.substring(lastIndexOfSlash + 1, temp.length());
        }

        return temp.replaceAll("\\s+", "");
    }
}
