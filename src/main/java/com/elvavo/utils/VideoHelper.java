/*
 * Reads width, height, MIME type and duration of a media file or content Uri with
 * MediaMetadataRetriever and wraps them in a MediaMetaData. Both getMediaMetaData overloads fill a
 * Bundle through readMetadata, keyed by the MediaMetaDataField constant names, and store only
 * non-empty values. Any read error leaves an empty or partial Bundle instead of throwing.
 * MediaMetaData's getters parse those strings and return a default when a value is missing or
 * unparsable.
 */
package com.elvavo.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.elvavo.Log;

import java.io.File;
import java.io.IOException;

public class VideoHelper {
    private static final String TAG = ImageHelper.class.getSimpleName();

    /**
     * Pairs each exposed field with its MediaMetadataRetriever key. Its constant names double as
     * Bundle keys.
     */
    enum MediaMetaDataField {
        VIDEO_WIDTH(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
        VIDEO_HEIGHT(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT),
        MIME_TYPE(MediaMetadataRetriever.METADATA_KEY_MIMETYPE),
        DURATION(MediaMetadataRetriever.METADATA_KEY_DURATION);

        int key = 0;

        MediaMetaDataField(int key) {
            this.key = key;
        }

        public int getKey() {
            return key;
        }
    }

    public static MediaMetaData getMediaMetaData(File src) {

        Bundle metadata = new Bundle();

        // A null, missing or non-regular file skips the retriever and yields metadata with every
        // getter at its default.
        if (src != null && src.exists() && src.isFile()) {

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            try {
                retriever.setDataSource(src.getPath());

                // If setDataSource throws, this assignment never runs and the empty Bundle from
                // above is returned.
                metadata = readMetadata(retriever);
            }
            catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }

            // Release comes after the try/catch, so a failed setDataSource or read still frees the
            // retriever. (release() declares IOException on current platforms.)
            try {
                retriever.release();
            } catch (IOException e) {
                Log.e(TAG, e.toString(), e);
            }

        }

        return new MediaMetaData(metadata);
    }

    /**
     * Unlike the File overload, a failing release() here is not caught and reaches the caller as
     * IOException.
     */
    public static MediaMetaData getMediaMetaData(Context context, Uri src) throws IOException {

        Bundle metadata = new Bundle();

        if (context != null && src != null) {

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            try {
                retriever.setDataSource(context, src);

                metadata = readMetadata(retriever);
            }
            catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }

            // Runs after the catch, so the retriever is released even when reading failed.
            retriever.release();

        }

        return new MediaMetaData(metadata);
    }

    private static Bundle readMetadata(MediaMetadataRetriever retriever) {

        Bundle metadata = new Bundle();

        if (retriever != null) {

            try {

                // Values that come back null or empty are left out, so a present key always holds
                // text.
                for (MediaMetaDataField field : MediaMetaDataField.values()) {
                    String value = retriever.extractMetadata(field.getKey());

                    if (!TextUtils.isEmpty(value)) {
                        metadata.putString(field.name(), value);
                    }
                }
            }
            catch (Exception e) {
                // An exception partway keeps the fields already read, e.g. width and height but
                // not MIME type or duration.
                Log.e(TAG, e.toString(), e);
            }

        }

        return metadata;
    }

    /**
     * Read-only view over the extracted strings; a null Bundle makes every getter return its
     * default.
     */
    public static class MediaMetaData {
        private Bundle metadata;

        public MediaMetaData(Bundle metadata) {
            this.metadata = metadata;
        }

        public int getVideoWidth() {
            // -1 means the width was missing or not an integer, e.g. "1920" gives 1920 and "abc"
            // gives -1.
            return getIntField(MediaMetaDataField.VIDEO_WIDTH, -1);
        }

        public int getVideoHeight() {
            return getIntField(MediaMetaDataField.VIDEO_HEIGHT, -1);
        }

        public String getMimeType() {
            // Empty string when no MIME type was found.
            return getStringField(MediaMetaDataField.MIME_TYPE, "");
        }

        /**
         * Duration as the retriever reports it, in milliseconds, e.g. "12345" gives 12345; -1 when
         * missing or unparsable.
         */
        public long getDuration() {
            return getLongField(MediaMetaDataField.DURATION, -1);
        }

        private String getStringField(MediaMetaDataField field, String defaultValue) {
            return field == null || metadata == null || !metadata.containsKey(field.name()) ? defaultValue : metadata.getString(field.name());
        }

        private int getIntField(MediaMetaDataField field, int defaultValue) {
            int result = defaultValue;

            if (field != null && metadata != null && metadata.containsKey(field.name())) {
                try {
                    // A parse failure, such as "12.5" or a value beyond int range, is swallowed
                    // and leaves the default.
                    result = Integer.parseInt(metadata.getString(field.name()));
                }
                catch (Exception e) {
                }
            }

            return result;
        }

        private long getLongField(MediaMetaDataField field, long defaultValue) {
            long result = defaultValue;

            if (field != null && metadata != null && metadata.containsKey(field.name())) {
                try {
                    result = Long.parseLong(metadata.getString(field.name()));
                }
                catch (Exception e) {
                }
            }

            return result;
        }
    }
}
