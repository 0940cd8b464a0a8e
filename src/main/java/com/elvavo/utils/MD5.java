package com.elvavo.utils;

import android.text.TextUtils;

import com.elvavo.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static helpers that return MD5 as a lowercase 32-character hex string, or null when the input is
 * null or cannot be read.
 */
public class MD5 {
	private static final String TAG = "MD5";
	private static final int BUFFER_SIZE = 4096;

	/**
	 * <p>
	 * Returns an MD5 {@link MessageDigest}, or null if it is not available.
	 * </p>
	 *
	 * @return The digest.
	 */
	public static MessageDigest getMD5Digest() {
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Exception while getting digest", e);
		}

		return messageDigest;

	}

	/**
	 * Checks the MD5 checksum of the given file against the given digest.
	 * 
	 * @param intendedDigest
	 *            expected MD5 digest as hex string
	 * @param updateFile
	 *            file to check
	 * @return true if the digests match (case insensitive)
	 */
	public static boolean checkMD5(String intendedDigest, File updateFile) {
		boolean checkResponse = false;

		if (TextUtils.isEmpty(intendedDigest) || updateFile == null) {
			// returning false if input isn't correct
			Log.e(TAG, "MD5 string empty or updateFile null");
		} else {
			// An unreadable file gives a null digest, so the check returns false.
			String calculatedDigest = MD5.calculateMD5(updateFile);

			if (calculatedDigest == null) {
				Log.e(TAG, "calculatedDigest null");
			} else {
				Log.v(TAG, "Calculated digest: " + calculatedDigest);
				Log.v(TAG, "Provided digest: " + intendedDigest);

				// The case is ignored, so an upper-case expected digest still matches the
				// lowercase hex produced here.
				checkResponse = calculatedDigest
						.equalsIgnoreCase(intendedDigest);
			}
		}

		return checkResponse;
	}

	/**
	 * <p>
	 * Calculates the MD5 digest of the UTF-8 bytes of the text and returns it
	 * as a 32 character hex string.
	 * </p>
	 *
	 * @param text
	 *            Text to digest
	 * @return MD5 digest, or null on failure
	 */
	public static String calculateMD5(String text) {
		String md5 = null;
		byte[] bytes = null;

		if (text == null) {
			return md5;
		}

		try {
			bytes = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("Device is not supported UTF-8 ?!", e);
			// Falls back to the platform default charset, so non-ASCII text may digest differently
			// than with UTF-8.
			bytes = text.getBytes();
		} catch (Exception e) {
			Log.e(TAG, "Exception while getting Byte Data", e);
		}

		if (bytes != null) {
			md5 = calculateMD5(bytes);
		}

		return md5;
	}

	/**
	 * <p>
	 * Calculates the MD5 digest and returns it as a 32 character hex string.
	 * </p>
	 *
	 * @param rawData
	 *            Data to digest
	 * @return MD5 digest, or null on failure
	 */
	public static String calculateMD5(byte[] rawData) {
		String md5 = null;
		ByteArrayInputStream dis = null;

		if (rawData == null) {
			return md5;
		}

		try {
			dis = new ByteArrayInputStream(rawData);
		} catch (Exception e) {
			Log.e(TAG, "Exception while getting ByteArrayInputStream", e);
		}

		if (dis != null) {
			// Close input stream is set to true, as we created it in this
			// scope, it should also be close here.
			md5 = calculateMD5(dis, true);
		}

		return md5;
	}

	/**
	 * <p>
	 * Calculates the MD5 digest of the file content and returns it as a 32
	 * character hex string.
	 * </p>
	 *
	 * @param file
	 *            File to digest
	 * @return MD5 digest, or null on failure
	 */
	public static String calculateMD5(File file) {
		String md5 = null;
		FileInputStream dis = null;

		if (file == null) {
			return md5;
		}

		try {
			dis = new FileInputStream(file);
		} catch (Exception e) {
			Log.e(TAG, "Exception while getting FileInputStream", e);
		}

		if (dis != null) {
			// Close input stream is set to true, as we created it in this
			// scope, it should also be close here.
			md5 = calculateMD5(dis, true);
		}

		return md5;
	}

	/**
	 * Calculates the MD5 Hash value
	 * 
	 * @param inputStream
	 *            stream to digest
	 * @param closeStreamAfterFinish
	 *            whether the stream is closed afterwards
	 * @return String
	 */
	public static String calculateMD5(InputStream inputStream,
			boolean closeStreamAfterFinish) {
		String md5 = null;
		byte[] buffer;

		if (inputStream == null) {
			return md5;
		}

		// If MD5 is unavailable, nothing is read, but the stream is still closed when requested.
		MessageDigest messageDigest = getMD5Digest();

		if (messageDigest != null) {
			buffer = new byte[BUFFER_SIZE];
			int numOfBytesRead = 0;

			try {
				while ((numOfBytesRead = inputStream.read(buffer)) > 0) {
					messageDigest.update(buffer, 0, numOfBytesRead);
				}

				byte[] digestBytes = messageDigest.digest();
				// Signum 1 keeps the value positive, so a first byte of 0x80 or more does not
				// produce a minus sign.
				BigInteger bi = new BigInteger(1, digestBytes);

				md5 = bi.toString(16);

				// toString drops leading zeros, so the result is left-padded to 32 digits. For
				// example, a digest starting with byte 0x0a gives 31 digits starting "a", which
				// becomes "0a...".
				md5 = String.format("%32s", md5).replace(' ', '0');

			} catch (Exception e) {
				Log.e(TAG, "Unable to process stream for MD5", e);
			}
		}

		// This runs even after a read failure, because the exception above is caught and only
		// logged.
		if (closeStreamAfterFinish) {
			try {
				inputStream.close();
			} catch (IOException e) {
				Log.e(TAG, "Exception on closing input stream", e);
			}
		}

		return md5;
	}
}
