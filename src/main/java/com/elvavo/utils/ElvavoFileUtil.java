package com.elvavo.utils;

import com.elvavo.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

/**
 * File helpers that refuse to delete the root path and keep zip entries inside the target
 * directory.
 */
public class ElvavoFileUtil {
	private static final String logTag = ElvavoFileUtil.class.getSimpleName();
	
	/**
	 * remove file
	 * @param file file will be deleted
	 * @return true if the file is deleted successfully
	 */
	public static boolean removeFile(@Nullable File file) {
		boolean result = false;
		// The log prefix names the frame at index 3, taken here as the code that called
		// removeFile; a shorter trace leaves the prefix empty instead of throwing.
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		String fromClass = "";
		if(stackTrace.length > 3) {
			fromClass = stackTrace[3].getClassName() + ":" + stackTrace[3].getMethodName() + ":" + stackTrace[3].getLineNumber();
		}
		if(file == null) {
			Log.w(logTag, fromClass + ": trying to delete: null");
		} else {
			Log.w(logTag, fromClass + ": trying to delete: " + file.getAbsolutePath());
			// A missing file, or a path refused by safeToRemove, returns false without attempting
			// the delete.
			if (file.exists() && ElvavoFileUtil.safeToRemove(file)) {
				result = file.delete();
			}
		}
		return result;
	}

	/**
	 * Removes a directory and all its contents.
	 * 
	 * @param dir
	 *            the directory to delete
	 */
	public static boolean removeDirectory(File dir) {
		boolean result = false;
		// A null or root directory returns false; a directory that is already gone counts as
		// success, and a plain file is left untouched and returns false.
		if (ElvavoFileUtil.safeToRemove(dir)) {
			if (!dir.exists())
				result = true; // something deleted outside
			else if (!dir.isDirectory())
				result = false; // this is not a directory
			else {
				String[] children = dir.list();
				// If list() returns null, the children are skipped and the final delete fails
				// unless the directory is already empty.
				if (children != null) {
					// Stops at the first child that cannot be deleted, so entries removed before
					// it stay removed. Subdirectories recurse and continue, so the delete below
					// only runs for non-directories.
					for (int i = 0; i < children.length; i++) {
						File del = new File(dir, children[i]);
						if (del.isDirectory()) {
							if (removeDirectory(del)) {
								continue;
							} else {
								return false;
							}
						}
						Log.w(logTag, "(delete): " + del.toString());
						if (!del.delete()) { // try to delete child
							return false;
						}

					}
				}
				
				Log.w(logTag, "(delete): " + dir.toString());
				return dir.delete(); // try to delete now empty directory
			}
		}
		return result;
	}

	/**
	 * check if the file or directory is able to be removed
	 * @param del file or directory will be removed
	 * @return true if the file or directory is able to be removed
	 */
	public static boolean safeToRemove(@Nullable File del) {
		boolean result = false;
		if(del != null) {
			String path = del.getAbsolutePath();
			// Only the literal paths "/" and "/." are refused; every other absolute path passes.
			if(!path.equals("/") && !path.equals("/.")) {
				result = true;
			} else {
				Log.e("ATTEMPT TO REMOVE ROOT DIRECTORY IS NOTED!");
			}
		}
		
		return result;
	}
	
	/**
	 * unzip zip file into the destination
	 * @param zipFilePath zip file path
	 * @param destination the extracted files destination
	 * @param mode zip file mode, see {@link ZipFile#OPEN_READ}
	 * @return Success : true; Failure : false
	 */
	public static boolean unzipZip(File zipFilePath, File destination, int mode) {
		ZipFile zipFile = null;
		if ((zipFilePath == null) || !zipFilePath.isFile()) {
			return false;
		}
		
		try {
			zipFile = new ZipFile(zipFilePath, mode);
			
			Log.v(logTag, "extract the zip:" + zipFilePath + " to " + destination);
			
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			// An empty archive still counts as a successful extraction, so the destination must
			// exist afterwards.
			if (!entries.hasMoreElements()) {
				//For empty zip file, also need to make destination directory, because unzip success really.
				destination.mkdirs();
				return true;
			}
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory()) {
					File destinationDir = new File(destination, entry.getName());
					// An entry whose name resolves outside the destination, such as "../x", aborts
					// the whole extraction with false. Entries already written stay on disk.
					if (!isInsideDirectory(destination, destinationDir)) {
						Log.e(logTag, "Unzip file extract:" + entry + " failure-entry is outside of " + destination);
						return false;
					}
					destinationDir.mkdirs();
					continue;
				}
				
				File destinationFile = new File(destination, entry.getName());
				if (!isInsideDirectory(destination, destinationFile)) {
					Log.e(logTag, "Unzip file extract:" + entry + " failure-entry is outside of " + destination);
					return false;
				}
				// An archive may hold a file entry without a separate entry for its directory, so
				// the parent is created here.
				if (!destinationFile.isFile()) {
					File destinationParent = destinationFile.getParentFile();
					if (destinationParent != null) {
						destinationParent.mkdirs();
					}
				}
				InputStream in = null;
				FileOutputStream out = null;
				
				try {
					in =  zipFile.getInputStream(entry);
				
					out = new FileOutputStream(destinationFile);
	            
					// 204800 = 200 * 1024 bytes.
					byte[] buf =  new byte[204800] ;//200K
					int lenUnZip = 0;
					while ((lenUnZip = in.read(buf)) > 0 ) {
						out.write(buf, 0, lenUnZip);
					}
				
				} catch (Exception e) {
					Log.e(logTag, "Unzip file extract:" + entry + " failure-" + e.getLocalizedMessage(),e);
					return false;
				} finally {
					// Both streams are closed even when the copy failed; close errors are only
					// logged and do not change the result.
					if (out != null) {
						try {
							out.close();
						} catch (Exception e) {
							Log.e(logTag, "Close extracted file:" + entry + " failure-" + e.getLocalizedMessage(),e);
						}
					}
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
							Log.e(logTag, "Close extracted file:" + entry + " failure-" + e.getLocalizedMessage(),e);
						}
					}
				}
			}
			return true;
		} catch (Exception e) {
			Log.e(logTag, "Unzip file:" + zipFilePath + " failure-" + e.getLocalizedMessage(),e);
		}  finally {
			// A failing close returns false from the finally block, which overrides an earlier
			// return true.
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					Log.e(logTag, "Close zip file:" + zipFilePath + " failure-" + e.getLocalizedMessage(),e);
					return false;
				}
			}
		}
		
		return false;
	}

	/**
	 * The separator is added to the prefix so that a base of "/data/a" does not match
	 * "/data/ab/x". An IOException from canonicalisation reaches the outer catch and makes
	 * unzipZip return false.
	 */
	public static boolean isInsideDirectory(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}
}
