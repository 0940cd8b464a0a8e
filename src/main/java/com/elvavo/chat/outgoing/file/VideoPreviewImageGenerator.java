/*
 * Makes a video preview by opening a fresh MediaDataRetriver on the source, grabbing a frame,
 * releasing the retriever and caching the frame under the message id.
 */
package com.elvavo.chat.outgoing.file;

import android.graphics.Bitmap;

import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.chat.outgoing.util.MediaDataRetriverFactory;
import com.elvavo.filetransfer.M800ImageCacheManager;
import com.elvavo.utils.M800BitmapHelper;

import java.io.File;

public class VideoPreviewImageGenerator extends PreviewImageGenerator {
	public VideoPreviewImageGenerator(MediaDataRetriverFactory retrieverFactory,
									  M800ImageCacheManager imageCacheManager, M800BitmapHelper bitmapHelper, FileConfigs fileConfigs) {
		super(retrieverFactory, imageCacheManager, bitmapHelper, fileConfigs);
	}

	@Override
	public File generatePreviewImage(String messageId, M800Source m800Source) {
		MediaDataRetriver videoRetriver = retrieverFactory.createMediaDataRetriver();
		videoRetriver.setSource(m800Source);
		Bitmap previewImage = videoRetriver.getVideoPreviewImage();
		// The frame is already extracted, so the retriever is released before caching.
		videoRetriver.release();
		// Yields null if the cache manager raises CacheException.
		return cachePreviewImage(messageId, previewImage);
	}
}
