/*
 * Receives setPhoto's outcome on the main thread: whether the file was written, and its absolute
 * path, which is null if processing threw.
 */
package com.dradatro.libpciframework;

public interface ResultListener {
	void onResult(boolean saveSuccess, String fileAbsolutePath);
}
