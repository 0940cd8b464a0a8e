package com.data.ellanix.tng.consumer.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Puts pictures into the device's shared image collection (MediaStore).
 */
public class AndroidMediaStoreUtils {

    /**
     * Saves the bitmap as a new JPEG image with the given title and description; returns its
     * content URI as text, or null when the media store refused it.
     */
    public static String insertImage(ContentResolver cr, Bitmap source, String title, String description) {
        return MediaStore.Images.Media.insertImage(cr, source, title, description);
    }

    /**
     * Creates an empty JPEG entry for the camera to write into (EXTRA_OUTPUT).
     */
    public static Uri makeImageUriInMediaStore(ContentResolver cr) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
}
