/*
 * Produces a preview file for audio by reading the image embedded in the source through a freshly
 * created retriever. It then hands that bitmap to the inherited cachePreviewImage step, keyed by
 * message id.
 */
package com.elvavo.chat.outgoing.file;

import android.graphics.Bitmap;

import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.chat.outgoing.util.MediaDataRetriverFactory;
import com.elvavo.filetransfer.M800ImageCacheManager;
import com.elvavo.utils.M800BitmapHelper;

import java.io.File;

public class AudioPreviewImageGenerator extends PreviewImageGenerator {

	public AudioPreviewImageGenerator(MediaDataRetriverFactory mediaDataRetriverFactory,
									  M800ImageCacheManager imageFileManager,
									  M800BitmapHelper bitmapHelper, FileConfigs fileConfigs) {
		super(mediaDataRetriverFactory, imageFileManager, bitmapHelper, fileConfigs);
	}

	@Override
	public File generatePreviewImage(String messageId, M800Source source) {
		MediaDataRetriver retriver = retrieverFactory.createMediaDataRetriver();
		retriver.setSource(source);
		Bitmap image = retriver.getMediaEmbeddedImage();
		// Released as soon as the bitmap is read, because caching needs only the bitmap.
		retriver.release();
		return cachePreviewImage(messageId, image);
	}

}
