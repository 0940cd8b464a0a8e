package com.elvavo.filetransfer;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.elvavo.chat.outgoing.file.M800FileSource;
import com.elvavo.utils.Logger;
import com.elvavo.utils.M800BitmapHelper;
import com.elvavo.utils.ElvavoLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Handler for image cache for both thumbnail & preview image of media message.
 */
public class M800ImageCacheManager {

    private static final String TAG = M800ImageCacheManager.class.getSimpleName();

    public static final String IMAGE_FILE_EXTENSION = ".png";
    public static final Bitmap.CompressFormat IMAGE_FORMAT = Bitmap.CompressFormat.PNG;

    public static final String TYPE_THUMBNAIL = "thumbnails";
    public static final String TYPE_PREVIEW = "previews";

    /**
     * The holder idiom creates the instance on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class LazyHolder {
        private static final Logger logger = new ElvavoLogger();
        private static final M800ImageCacheManager INSTANCE = new M800ImageCacheManager(
                logger, new M800BitmapHelper(logger));
    }

    public static M800ImageCacheManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    private Logger logger;
    private M800BitmapHelper bitmapHelper;
    /**
     * This stays null until setCacheDirectory is called. While it is null, cacheImage throws and
     * getImageFile returns null.
     */
    private File cacheDirectory;

    private M800ImageCacheManager(Logger logger, M800BitmapHelper bitmapHelper) {
        this.logger = logger;
        this.bitmapHelper = bitmapHelper;
    }

    public void setCacheDirectory(File cacheDir) {
        cacheDirectory = cacheDir;
    }

    /**
     * 将图片缓存到指定type、名字下面
     *
     * @param imageName 图片文件名称，真实文件名 = imageName + 文件后缀
     * @param type      图片类型，参考 {@link #TYPE_THUMBNAIL} 和 {@link #TYPE_PREVIEW}
     * @param bitmap    图片内容
     * @return 返回缓存文件
     *
     * @throws CacheException 缓存异常，参考 {@link CacheException}
     */
    public File cacheImage(@Nonnull String imageName, @Nonnull String type, @Nonnull Bitmap bitmap) throws CacheException {
        if (bitmap == null) {
            throw new CacheException("Bitmap is null", null);
        }

        // The bitmap is written to a temp file and then renamed, so a failed write never leaves a
        // partial file under the final name.
        File cacheDir = getDirectory(type, true);
        File tempFile = createTempImageFile(cacheDir);
        if (tempFile == null) {
            throw new CacheException("Cannot cache.", null);
        }

        try {
            saveBitmap(bitmap, tempFile);
        } catch (IOException e) {
            throw new CacheException(null, e);
        }

        // The final name is imageName plus ".png", for example "abc" becomes "abc.png" under
        // "thumbnails".
        File imageFile = new File(cacheDir, imageName + IMAGE_FILE_EXTENSION);
        // A failed delete is only logged; the rename below then decides the outcome.
        if (imageFile.exists()) {
            final boolean deleted = imageFile.delete();
            logger.d(TAG, "delete old file:" + imageFile.getPath() + " " + deleted);
        }

        try {
            if (!tempFile.renameTo(imageFile)) {
                throw new CacheException("Failed to rename the temp file.", null);
            }
        } catch (SecurityException securityExp) {
            throw new CacheException(null, securityExp);
        }

        return imageFile;
    }

    /**
     * 取得 image file，没有这个文件就返回null
     *
     * @param imageName 图片文件名称，真实文件名 = imageName + 文件后缀
     * @param type      图片类型，参考 {@link #TYPE_THUMBNAIL} 和 {@link #TYPE_PREVIEW}
     * @return 返回图片文件, 没有返回null
     */
    public File getImageFile(String imageName, String type) {
        File file = null;
        // Passing false means a lookup never creates directories.
        File cacheDir = getDirectory(type, false);
        if (cacheDir != null && cacheDir.exists()) {
            file = new File(cacheDir, imageName + IMAGE_FILE_EXTENSION);

            //noinspection ConstantConditions
            if ((file != null) && !(file.exists() && file.isFile())) {
                file = null;
            }
        }
        return file;
    }

    /**
     * 获取指定type、名字的图片。
     *
     * @param imageName 图片文件名称，真实文件名 = imageName + 文件后缀
     * @param type      图片类型，参考 {@link #TYPE_THUMBNAIL} 和 {@link #TYPE_PREVIEW}
     * @return 返回解码后的图片
     */
    public Bitmap getImageBitmap(String imageName, String type) {
        final M800FileSource file = new M800FileSource(getImageFile(imageName, type));
        return file != null ?
                bitmapHelper.decodeBitmapFromSource(file) : null;
    }

    /**
     * 获取指定type的缓存目录，不存在，并且 mkdir 为true时，创建该目录
     *
     * @param type  指定type的缓存目录，参考 {@link #TYPE_THUMBNAIL} 和 {@link #TYPE_PREVIEW}
     * @param mkdir 不存在时创建或者不创建
     * @return 返回目录
     */
    private File getDirectory(String type, boolean mkdir) {
        File dir = null;
        if (cacheDirectory != null) {
            // A null or empty type uses the cache root itself.
            if (!TextUtils.isEmpty(type)) {
                dir = new File(cacheDirectory, type);
            } else {
                dir = cacheDirectory;
            }
        }

        if (dir != null) {
            //noinspection ConstantConditions
            if (mkdir && !dir.exists()) {
                // The mkdirs result is only logged. createTempImageFile then sees no directory and
                // returns null, which makes cacheImage throw.
                boolean result = dir.mkdirs();
                logger.d(TAG, "Build dir " + dir.getAbsolutePath() + ", result:" + result);
            }
        }

        return dir;
    }

    /**
     * 创建临时文件
     *
     * @param targetDir 临时文件存放目录
     * @return 返回临时文件
     */
    private File createTempImageFile(File targetDir) {
        // Returns null when the directory is missing or creation fails. Errors are logged, not
        // thrown.
        File tempFile = null;
        if (targetDir != null && targetDir.exists()) {
            try {
                // createTempFile picks a unique "IMG_…png" name, so concurrent cacheImage calls
                // writing into one directory do not overwrite each other's temp files.
                tempFile = File.createTempFile("IMG_", IMAGE_FILE_EXTENSION, targetDir);
            } catch (Exception exp) {
                logger.e(TAG, "Error on create tempFile:" + exp.toString(), exp);
            }
        }
        return tempFile;
    }

    /**
     * 保存图片
     *
     * @param bm   The bitmap to save.
     * @param file The location of the file to save.
     * @throws IOException IOException
     */
    private void saveBitmap(Bitmap bm, File file) throws IOException {
        if (bm != null) {
            FileOutputStream stream = new FileOutputStream(file);
            // PNG is lossless, so the quality value has no effect.
            bm.compress(IMAGE_FORMAT, 100, stream);
            stream.close();
        }
    }

    /**
     * 缓存异常
     */
    public static class CacheException extends Exception {

        private static final long serialVersionUID = -6547896741258867259L;

        public CacheException(String desc, Throwable cause) {
            super(desc, cause);
        }
    }

}
