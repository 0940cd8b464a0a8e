package com.elvavo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.chat.outgoing.file.M800FileSource;

import java.io.ByteArrayOutputStream;

/**
 * Decodes images for thumbnails and previews (sampled down to a size, optionally to a byte budget)
 * and encodes them as base64 JPEG for embedding in messages.
 */
public class M800BitmapHelper {

    private static final String TAG = M800BitmapHelper.class.getSimpleName();
    private static final int JPEG_QUALITY = 80;
    private static final int MIN_JPEG_QUALITY = 30;

    private final Logger logger;

    public M800BitmapHelper() {
        this(new ElvavoLogger());
    }

    public M800BitmapHelper(Logger logger) {
        this.logger = logger;
    }

    public Bitmap decodeBitmapFromSource(M800FileSource source) {
        if (source == null || source.getPath() == null) {
            return null;
        }
        return BitmapFactory.decodeFile(source.getPath());
    }

    public Bitmap decodeBitmapFromString(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            logger.e(TAG, "Invalid base64 image data", e);
            return null;
        }
    }

    /**
     * Decodes the image at the largest power-of-two subsampling that still covers width x height.
     */
    public Bitmap decodeSampledBitmapFromSource(M800Source source, int width, int height) {
        if (source == null || source.getPath() == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(source.getPath(), options);
    }

    /**
     * As decodeSampledBitmapFromSource(source, width, height), then scaled down until its JPEG form
     * fits maxBytes.
     */
    public Bitmap decodeSampledBitmapFromSource(M800Source source, int width, int height, int maxBytes) {
        Bitmap bitmap = decodeSampledBitmapFromSource(source, width, height);
        if (bitmap == null || maxBytes <= 0) {
            return bitmap;
        }
        while (compress(bitmap, JPEG_QUALITY).length > maxBytes && bitmap.getWidth() > 1 && bitmap.getHeight() > 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * 3 / 4),
                    Math.max(1, bitmap.getHeight() * 3 / 4), true);
        }
        return bitmap;
    }

    public String encodeBitmapToString(M800FileSource source) {
        Bitmap bitmap = decodeBitmapFromSource(source);
        return bitmap == null ? null : Base64.encodeToString(compress(bitmap, JPEG_QUALITY), Base64.NO_WRAP);
    }

    /**
     * Encodes the image so that its long edge is at most maxLongEdge (while the short edge keeps at
     * least minWidthAndHeight when the image allows) and its JPEG form fits maxBytes where a
     * lower quality can reach it.
     */
    public String encodeBitmapToString(M800FileSource source, int minWidthAndHeight, int maxLongEdge, long maxBytes) {
        Bitmap bitmap = decodeBitmapFromSource(source);
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int longEdge = Math.max(w, h);
        int shortEdge = Math.min(w, h);
        float scale = 1f;
        if (maxLongEdge > 0 && longEdge > maxLongEdge) {
            scale = (float) maxLongEdge / longEdge;
        }
        if (shortEdge * scale < minWidthAndHeight && shortEdge >= minWidthAndHeight) {
            scale = (float) minWidthAndHeight / shortEdge;
        }
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
        }
        int quality = JPEG_QUALITY;
        byte[] bytes = compress(bitmap, quality);
        while (maxBytes > 0 && bytes.length > maxBytes && quality > MIN_JPEG_QUALITY) {
            quality -= 10;
            bytes = compress(bitmap, quality);
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    static int sampleSize(int outWidth, int outHeight, int reqWidth, int reqHeight) {
        int sample = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sample;
        }
        while (outWidth / (sample * 2) >= reqWidth && outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    static byte[] compress(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }
}
