/*
 * Singleton entry point for a capture flow. It builds intents that open CameraActivity. setPhoto
 * downscales captured JPEG bytes, encodes them with the key from getAESKey, and writes the result
 * under saveFolder on a background thread. File names are the MD5 hex digest of the capture type,
 * so each type maps to one fixed file that later captures overwrite and getFileAccordingToType
 * finds again. Results reach the ResultListener on the main thread.
 */
package com.dradatro.libpciframework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PCIFramework {
	/**
	 * Tags the result of showActivity's startActivityForResult, so the caller can match it in
	 * onActivityResult.
	 */
	public static final int PCIRequestCode = 999;
	private static final boolean DEBUG = false;
	private static final String TAG = "PCIFramework";
	
	private static PCIFramework INSTANCE = new PCIFramework();
	
	public static String TYPE_HKID_N_EMAIL = "hkid_and_email";
	public static String TYPE_HKID = "hkid";
	public static String TYPE_BANK = "bank";
	public static String TYPE_CCD = "credit_card";
	public static String TYPE_CCD2 = "credit_card2";
	
	private File saveFolder;
	private String language = "";
	private String photo = "";
	/**
	 * Bound to the main looper so listener callbacks run on the UI thread, although the work runs
	 * on a new thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	
	private PCIFramework() {
	}
	
	public static PCIFramework getInstance() {
		return INSTANCE;
	}
		
	/**
	 * The key agreed with the upload server is a setting (system property pci.aesKey, 16, 24 or 32
	 * characters); without it encoding fails and the capture ends in RESULT_FAIL.
	 */
	public static byte[] getAESKey() {
		return System.getProperty("pci.aesKey", "").getBytes(java.nio.charset.Charset.forName("UTF-8"));
	}
	
	public void setSaveFolder(File saveFolder) {
		this.saveFolder = saveFolder;
	}
	
	public File getSaveFolder() {
		return this.saveFolder;
	}
	
	/**
	 * Starts the capture screen for a result and sets no button-caption extras, unlike
	 * makeIntentToPciFramework.
	 */
	public void showActivity(Activity con, String type, String msg, String lang) {
		Intent intent = new Intent(con, CameraActivity.class);
		intent.putExtra("TYPE", type);
		intent.putExtra("BUNDLE_KEY_MSG", msg);
		intent.putExtra("BUNDLE_KEY_LANG", lang);
		
		con.startActivityForResult(intent, PCIRequestCode);
	}
	
	/**
	 * Returns the intent without starting it, leaving the launch to the caller, and adds the four
	 * caption extras.
	 */
	public Intent makeIntentToPciFramework(Context cont, String type, String msg, String lang,
			String captureText, String cancelText, String confirmText, String dropText) {
		Intent intent = new Intent(cont, CameraActivity.class);
		intent.putExtra("TYPE", type);
		intent.putExtra("BUNDLE_KEY_MSG", msg);
		intent.putExtra("BUNDLE_KEY_LANG", lang);
		
		intent.putExtra("BUNDLE_KEY_LANG_CAPTURE", captureText);
		intent.putExtra("BUNDLE_KEY_LANG_CANCEL", cancelText);
		intent.putExtra("BUNDLE_KEY_LANG_CONFIRM", confirmText);
		intent.putExtra("BUNDLE_KEY_LANG_DROP", dropText);
		
		return intent;
	}
	
	public void setPhoto(final byte[] data, final String type, final ResultListener listener) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// 1920 × 1.125 = 2160, so the longer side is capped at 2160 pixels, and
					// scaleDown also turns the image 90 degrees.
					Bitmap bitmap = PCIBitmapUtils.scaleDown(PCIBitmapUtils.BytesToBitmap(data), 1920f * 1.125f, true);
					Log.d(TAG, "width:" + String.valueOf(bitmap.getWidth()) + "       " + "height:" + String.valueOf(bitmap.getHeight()));
					byte[] dataResized = PCIBitmapUtils.bitmapToBytes(bitmap);
					Log.d(TAG, "resized data length:" + dataResized.length);
					// The pixels are already copied into dataResized, so the bitmap can be freed
					// before encoding.
					bitmap.recycle();
					// A null folder is only logged; File(null, name) then resolves to the bare
					// name, relative to the process working directory.
					if(saveFolder == null) {
						Log.d(TAG, "mSaveFolder is null for PCI framework");
					}
					
					// A failed encode, or a null name from hashType, lands in the catch and
					// reports false with a null path.
					String encryptStringBuffer = AES.encode(getAESKey(), dataResized);
					
					final String fileName = generateFileNameAccordingToType(type);

					if (fileName == null) {
						throw new IllegalStateException("File name cannot be null of PCI framework. Please input the type to PCI framework");
					}
					
					final File saveFile = new File(saveFolder, fileName);
					// writeToFile returns false on I/O errors instead of throwing, so the listener
					// can get false together with a path.
					final boolean result = IOUtils.writeToFile(saveFile, encryptStringBuffer);
					mainHandler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onResult(result, saveFile.getAbsolutePath());
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					mainHandler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onResult(false, null);
						}
					});
				}
					
			}
		}).start();
	}
	
	public File getFileAccordingToType(String type) {
		// Uses the same name as setPhoto, so it locates the file written for that type.
		return new File(saveFolder, generateFileNameAccordingToType(type));
	}
	
	public static String generateFileNameAccordingToType(String type) {
		return hashType(type);
	}
	
	private static String hashType(final String type) {
		String hashResult = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			// type.getBytes uses the platform default charset, and a null type throws
			// NullPointerException.
			byte[] byteData = md.digest(type.getBytes());

			BigInteger bigInt = new BigInteger(1, byteData);

			// Signum 1 keeps the digest positive, and %032x zero-pads it to exactly 32 lowercase
			// hex digits, so digests that begin with zero bytes still give full-length names.
			hashResult = String.format("%032x", bigInt);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return hashResult;
	}

	public String getPhoto() {
		return this.photo;
	}

	public void clearPhoto() {
		// After this getPhoto returns null, whereas before any call it returns an empty string.
		this.photo = null;
	}

	public void setLanguage(String lang) {
		this.language = lang;
	}
	
	public String getLanguage() {
		return this.language;
	}
}
