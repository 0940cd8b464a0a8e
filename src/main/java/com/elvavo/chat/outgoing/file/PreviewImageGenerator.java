/*
 * Base type for turning an outgoing media source into a preview image file keyed by a message id.
 * Subclasses implement generatePreviewImage with the shared factory, cache manager, bitmap helper
 * and file configs supplied at construction. They typically finish by handing a Bitmap to
 * cachePreviewImage. That method stores it in the "previews" cache area and returns null when the
 * cache manager throws its CacheException.
 */
package com.elvavo.chat.outgoing.file;

import android.graphics.Bitmap;

import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.chat.outgoing.util.MediaDataRetriverFactory;
import com.elvavo.filetransfer.M800ImageCacheManager;
import com.elvavo.utils.M800BitmapHelper;

import java.io.File;

public abstract class PreviewImageGenerator {
	protected MediaDataRetriverFactory retrieverFactory;
	protected M800ImageCacheManager imageCacheManager;
	protected M800BitmapHelper bitmapHelper;
	protected FileConfigs fileConfigs;

	public PreviewImageGenerator(MediaDataRetriverFactory retrieverFactory,
								 M800ImageCacheManager imageCacheManager, M800BitmapHelper bitmapHelper, FileConfigs fileConfigs) {
		this.retrieverFactory = retrieverFactory;
		this.imageCacheManager = imageCacheManager;
		this.bitmapHelper = bitmapHelper;
		this.fileConfigs = fileConfigs;
	}

	/**
	 * Implementations may return null when no preview exists, as the unknown-type generator always
	 * does, so callers must handle a missing file.
	 */
	public abstract File generatePreviewImage(String messageId, M800Source m800Source);

	protected File cachePreviewImage(String messageId, Bitmap bitmap) {
		File destImageFile = null;
		try {
			destImageFile = imageCacheManager.cacheImage(messageId, "previews", bitmap);
		} catch (M800ImageCacheManager.CacheException e) {
		}
		return destImageFile;
	}
}
