/*
 * Makes the preview for image files by decoding the source into a bitmap bounded by the configured
 * preview dimension, storing it through the inherited cachePreviewImage and returning the cached
 * file.
 */
package com.elvavo.chat.outgoing.file;

import android.graphics.Bitmap;

import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.chat.outgoing.util.MediaDataRetriverFactory;
import com.elvavo.filetransfer.M800ImageCacheManager;
import com.elvavo.utils.M800BitmapHelper;

import java.io.File;

public class ImagePreviewImageGenerator extends PreviewImageGenerator {
    public ImagePreviewImageGenerator(MediaDataRetriverFactory mediaDataRetriverFactory,
                                      M800ImageCacheManager imageFileManager,
                                      M800BitmapHelper bitmapHelper,
                                      FileConfigs fileConfigs) {
        super(mediaDataRetriverFactory, imageFileManager, bitmapHelper, fileConfigs);
    }

    @Override
    public File generatePreviewImage(String messageId, M800Source source) {
        // One limit is passed as both the requested width and the requested height.
        int previewImageSize = fileConfigs.getMaxPreviewDimension();
        Bitmap previewImage = bitmapHelper.decodeSampledBitmapFromSource(
                source, previewImageSize, previewImageSize);
        File previewImageFile = cachePreviewImage(messageId, previewImage);

        return previewImageFile;
    }
}
