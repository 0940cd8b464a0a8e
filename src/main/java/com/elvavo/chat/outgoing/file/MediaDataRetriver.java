/*
 * Reads metadata from one media file through Android's MediaMetadataRetriever: its duration in
 * seconds, its embedded artwork as a Bitmap, and a representative video frame. Callers set the
 * source first, then read values, then call release. setSource ignores any exception from setting
 * the path.
 */
package com.elvavo.chat.outgoing.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.elvavo.chat.outgoing.M800Source;

public class MediaDataRetriver {
	private MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

	public void setSource(final M800Source m800Source) {
		try {
			mediaMetadataRetriever.setDataSource(m800Source.getPath());
		} catch (final Exception e) {
		}
	}

	public float getDuration() {
		String durationString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		if (durationString != null) {
			// The duration metadata is a string of milliseconds, so "2500" becomes 2.5f seconds;
			// -1 signals that the key was absent.
			return ((float) Long.valueOf(durationString)) / 1000;
		}
		return -1;
	}

	public Bitmap getMediaEmbeddedImage() {
		byte[] bytes = mediaMetadataRetriever.getEmbeddedPicture();
		if (bytes != null) {
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		return null;
	}

	public Bitmap getVideoPreviewImage() {
		return mediaMetadataRetriever.getFrameAtTime();
	}

	public void release() {
		try {
			mediaMetadataRetriever.release();
		} catch (final Throwable throwable) {
			// sneakyThrow throws by itself, so this throw only satisfies the compiler; release
			// passes on checked and unchecked failures unchanged.
			throw sneakyThrow(throwable);
		}
	}

	// Rethrows any throwable unchanged, without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
