package com.elvavo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.elvavo.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Caches base64 image data (group icons) as image files. The token of the data is its MD5; the
 * files are "&lt;token&gt;.full" and "&lt;token&gt;.micro" (a thumbnail) in the cache directory.
 */
public class ImageHelper {

    private static final String TAG = ImageHelper.class.getSimpleName();
    private static final int MICRO_SIZE = 96;
    private static final int JPEG_QUALITY = 90;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ImageHelper");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static volatile File cacheDirectory;

    public enum ImageCacheType {
        FULL("full"),
        MICRO("micro");

        private final String suffix;

        ImageCacheType(String suffix) {
            this.suffix = suffix;
        }
    }

    /**
     * Told when a processBase64ImageData call has finished.
     */
    public interface DecodeImageDataCallback {
        /**
         * @param success         whether every cache file was written
         * @param imageDataId     the token (MD5 of the base64 data)
         * @param results         the cache file of each type
         * @param imageFileInvalid whether the data could not be decoded as an image
         */
        boolean onComplete(boolean success, String imageDataId, Map<ImageCacheType, File> results, boolean imageFileInvalid);

        /**
         * @return true to hold this callback only weakly while the data is processed.
         */
        boolean isWeakReference();
    }

    private ImageHelper() {
    }

    public static void setCacheDirectory(File directory) {
        cacheDirectory = directory;
    }

    public static File getImageFileByBase64DataToken(String token, ImageCacheType type) {
        File dir = cacheDirectory;
        if (token == null || token.length() == 0 || dir == null) {
            return null;
        }
        File file = new File(dir, token + "." + type.suffix);
        return file.isFile() ? file : null;
    }

    public static boolean isImageFileReadable(File file) {
        if (file == null || !file.canRead()) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /**
     * Encodes a bitmap as base64 JPEG, lowering the quality until it fits maxBytes (if positive)
     * and first scaling its long edge down to maxDimension (if positive).
     */
    public static String encodeBitmap(Bitmap bitmap, int maxBytes, int maxDimension) {
        if (bitmap == null) {
            return null;
        }
        int longEdge = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (maxDimension > 0 && longEdge > maxDimension) {
            float scale = (float) maxDimension / longEdge;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        int quality = JPEG_QUALITY;
        byte[] bytes = M800BitmapHelper.compress(bitmap, quality);
        while (maxBytes > 0 && bytes.length > maxBytes && quality > 10) {
            quality -= 10;
            bytes = M800BitmapHelper.compress(bitmap, quality);
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Decodes the data and writes its cache files in the background, then tells the callback.
     */
    public static void processBase64ImageData(final String base64Data, DecodeImageDataCallback callback) {
        final DecodeImageDataCallback strong = (callback != null && callback.isWeakReference()) ? null : callback;
        final WeakReference<DecodeImageDataCallback> weak = new WeakReference<>(callback);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String token = base64Data == null ? null : MD5.calculateMD5(base64Data);
                Map<ImageCacheType, File> results = new EnumMap<>(ImageCacheType.class);
                boolean invalid = false;
                boolean success = false;
                try {
                    byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap == null) {
                        invalid = true;
                    } else if (cacheDirectory != null) {
                        results.put(ImageCacheType.FULL, write(token, ImageCacheType.FULL, bitmap));
                        int longEdge = Math.max(bitmap.getWidth(), bitmap.getHeight());
                        Bitmap micro = longEdge <= MICRO_SIZE ? bitmap : Bitmap.createScaledBitmap(bitmap,
                                Math.max(1, bitmap.getWidth() * MICRO_SIZE / longEdge),
                                Math.max(1, bitmap.getHeight() * MICRO_SIZE / longEdge), true);
                        results.put(ImageCacheType.MICRO, write(token, ImageCacheType.MICRO, micro));
                        success = true;
                    }
                } catch (IllegalArgumentException | NullPointerException e) {
                    invalid = true;
                } catch (IOException e) {
                    Log.e(TAG, "Cannot cache image " + token, e);
                }
                DecodeImageDataCallback target = strong != null ? strong : weak.get();
                if (target != null) {
                    target.onComplete(success, token, results, invalid);
                }
            }
        });
    }

    private static File write(String token, ImageCacheType type, Bitmap bitmap) throws IOException {
        File file = new File(cacheDirectory, token + "." + type.suffix);
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } finally {
            out.close();
        }
        return file;
    }
}
