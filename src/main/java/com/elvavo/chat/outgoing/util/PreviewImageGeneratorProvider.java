/*
 * Picks the preview image generator for a source file from its MIME type. The four generators and
 * the FileMimeTypeMatcher are supplied once through the constructor. Each lookup asks the matcher
 * to classify the type and returns one of the stored instances, so every call that resolves to the
 * same type shares one generator object.
 */
package com.elvavo.chat.outgoing.util;

import com.elvavo.chat.outgoing.file.AudioPreviewImageGenerator;
import com.elvavo.chat.outgoing.file.ImagePreviewImageGenerator;
import com.elvavo.chat.outgoing.file.PreviewImageGenerator;
import com.elvavo.chat.outgoing.file.UnknownPreviewImageGenerator;
import com.elvavo.chat.outgoing.file.VideoPreviewImageGenerator;
import com.elvavo.filetransfer.FileMimeTypeMatcher;

/**
 * A manager for determine which file handler should be used based on the mime type of source file
 */
public class PreviewImageGeneratorProvider {
    private ImagePreviewImageGenerator imageGenerator;
    private VideoPreviewImageGenerator videoGenerator;
    private AudioPreviewImageGenerator audioGenerator;
    private UnknownPreviewImageGenerator unknownGenerator;
    private FileMimeTypeMatcher fileMimeTypeMatcher;

    /**
     * The parameters named as file handlers are stored as generators. Null is not checked, so a
     * null argument is what the matching lookup returns.
     */
    public PreviewImageGeneratorProvider(ImagePreviewImageGenerator imageFileHandler,
            VideoPreviewImageGenerator videoFileHandler,
            AudioPreviewImageGenerator audioFileHandler,
            UnknownPreviewImageGenerator unknownFileHandler,
            FileMimeTypeMatcher fileMimeTypeMatcher) {
        imageGenerator = imageFileHandler;
        videoGenerator = videoFileHandler;
        audioGenerator = audioFileHandler;
        unknownGenerator = unknownFileHandler;
        this.fileMimeTypeMatcher = fileMimeTypeMatcher;
    }

	/**
	 * Choose suitable file handler
	 */
	public PreviewImageGenerator getFileHandlerByMimeType(String mimetype) {
		PreviewImageGenerator fileHandler;
        // Image, audio and video types get their own generator; every other classification the
        // matcher returns falls to the unknown-type generator.
        switch(fileMimeTypeMatcher.getFileType(mimetype)) {
			case FileMimeTypeMatcher.TYPE_IMAGE:
                fileHandler = imageGenerator;
				break;
			case FileMimeTypeMatcher.TYPE_AUDIO:
                fileHandler = audioGenerator;
				break;
			case FileMimeTypeMatcher.TYPE_VIDEO:
                fileHandler = videoGenerator;
				break;
			default:
                fileHandler = unknownGenerator;
				break;
		}

		return fileHandler;
	}
}
