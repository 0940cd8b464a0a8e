/*
 * Builds a File from a path string; constructing a File does not touch the filesystem.
 */
package com.elvavo.chat.outgoing.file;

import java.io.File;

public class FileFactory {

	public File createFile(String path) {
		return new File(path);
	}
}
