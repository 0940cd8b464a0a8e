/*
 * Fixed limits for media handling, exposed through instance getters over static constants, so
 * callers read them from a FileConfigs object.
 */
package com.elvavo.chat.outgoing.file;

public class FileConfigs {

	private static final int maxThumbnailDimension = 60;
	private static final int maxPreviewDimension = 512;
	/**
	 * Ephemeral encoding uses 768 as the long-edge bound and 432 as the minimum side.
	 */
	private static final int maxEphemeralDimension = 768;
	private static final int minEphemeralDimension = 432;
	/**
	 * Used as the byte cap for encoded ephemeral image data.
	 */
	private static final int maxEphemeralFileSize = 100000;
	private static final int maxThumbnailFileSize = 14000;
	private static final int maxUploadFileSize = 200000000;

	public int getMaxThumbnailDimension() {
		return maxThumbnailDimension;
	}

	public int getMaxPreviewDimension() {
		return maxPreviewDimension;
	}

	public int getMaxEphemeralDimension() {
		return maxEphemeralDimension;
	}

	public int getMinEphemeralDimension() {
		return minEphemeralDimension;
	}

	public int getMaxEphemeralFileSize() {
		return maxEphemeralFileSize;
	}

	public int getMaxThumbnailFileSize() {
		return maxThumbnailFileSize;
	}

	public int getMaxUploadFileSize() {
		return maxUploadFileSize;
	}
}
