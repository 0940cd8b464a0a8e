/*
 * Preview generator for sources that get no preview: generatePreviewImage ignores its arguments,
 * never reads the source and always returns null.
 */
package com.elvavo.chat.outgoing.file;

import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.chat.outgoing.util.MediaDataRetriverFactory;
import com.elvavo.filetransfer.M800ImageCacheManager;
import com.elvavo.utils.M800BitmapHelper;

import java.io.File;

public class UnknownPreviewImageGenerator extends PreviewImageGenerator {
	public UnknownPreviewImageGenerator(MediaDataRetriverFactory retrieverFactory,
										M800ImageCacheManager imageCacheManager, M800BitmapHelper bitmapHelper, FileConfigs fileConfigs) {
		super(retrieverFactory, imageCacheManager, bitmapHelper, fileConfigs);
	}

	@Override
	public File generatePreviewImage(String messageId, M800Source m800Source) {
		return null;
	}

}
