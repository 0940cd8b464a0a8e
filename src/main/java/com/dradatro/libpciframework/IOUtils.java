/*
 * Writes a string to a file, creating any missing parent directories first, and reports success as
 * a boolean instead of throwing.
 */
package com.dradatro.libpciframework;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class IOUtils {

	public static boolean writeToFile(File file, String fileContent) {
		FileWriter fileWriter = null;
		try {
			File parentDir = new File(file.getParent());
			if(!parentDir.exists()) {
				parentDir.mkdirs();
			}
			
			// FileWriter replaces existing content; the finally block closes it on both paths, and
			// a failed close is only logged, so true is still returned.
			fileWriter = new FileWriter(file);
			fileWriter.write(fileContent);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
}
