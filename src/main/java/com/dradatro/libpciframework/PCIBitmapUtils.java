/*
 * Stateless helpers for captured images: timestamped JPEG names, EXIF orientation in degrees, a
 * view's drawing cache, bitmap and JPEG byte conversion, and downscaling. PCIFramework.setPhoto
 * chains BytesToBitmap, scaleDown and bitmapToBytes.
 */
package com.dradatro.libpciframework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PCIBitmapUtils {
	public static String makeDateJEPGFileName() {
		// Locale.US keeps the digits ASCII whatever the device language, and millisecond precision
		// makes repeat names within one second unlikely.
		SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US);
		String date = s.format(new Date());
		return "JPEG_" + date + ".jpg";
	}

	public static int getRotationByExifOrientation(int orientation) {
		int rotation = 0;
		// Any orientation other than the three plain rotations, including mirrored ones, maps to
		// 0.
		if (orientation != ExifInterface.ORIENTATION_NORMAL) {
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				rotation = 90;
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				rotation = 180;
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				rotation = 270;
		}
		return rotation;
	}

	public static Bitmap getBitmapFromView(View view) {
		view.setDrawingCacheEnabled(true);
		return view.getDrawingCache();
	}

	public static byte[] bitmapToBytes(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality 90 of 100 trades a little detail for smaller output.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		return baos.toByteArray();
	}

	public static Bitmap BytesToBitmap(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	public static Bitmap resizeBitmapToHD(Bitmap org) {
		int orgWidth = org.getWidth();
		int orgHeight = org.getHeight();
		// Only images with a side over 1080 are scaled. x is the longer side divided by 1080, so
		// 4000x3000 gives x of about 3.70 and a 1080x810 result.
		if (orgWidth > 1080 || orgHeight > 1080) {
			float x = orgWidth > orgHeight ? orgWidth / 1080f : orgHeight / 1080f;
			org = resizeBitmapToHD(org, (int) (orgWidth / x),
					(int) (orgHeight / x));
		}
		return org;
	}

	public static Bitmap resizeBitmapToHD(Bitmap org, int width, int height) {
		Bitmap bOutput = null;
		Log.d("resize", "org width: " + org.getWidth() + ", new  width: "
				+ width + "\norg Height: " + org.getHeight() + ", new height: "
				+ height);
		bOutput = Bitmap.createScaledBitmap(org, width, height, true);
		return bOutput;
	}

	public static Bitmap scaleDown(Bitmap realImage, float maxImageSize,
			boolean filter) {
		// ratio fits the longer side into maxImageSize, and the check below keeps the original
		// size instead of enlarging. Example: 4000x3000 with a maximum of 2160 gives ratio 0.54
		// and 2160x1620.
		float ratio = Math.min(maxImageSize / realImage.getWidth(),
				maxImageSize / realImage.getHeight());
		int width = Math.round(ratio * realImage.getWidth());
		int height = Math.round(ratio * realImage.getHeight());

		if (realImage.getWidth() < width || realImage.getHeight() < height) {
			width = realImage.getWidth();
			height = realImage.getHeight();
		}
		Log.d("resize", "org width: " + realImage.getWidth() + ", new  width: "
				+ width + "\norg Height: " + realImage.getHeight()
				+ ", new height: " + height);

		Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width, height,
				filter);

		Matrix matrix = new Matrix();
		// Every result is rotated 90 degrees clockwise, so the 2160x1620 example comes back as
		// 1620x2160.
		matrix.postRotate(90);

		newBitmap = Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.getWidth(),
				newBitmap.getHeight(), matrix, true);

		return newBitmap;
	}
}
