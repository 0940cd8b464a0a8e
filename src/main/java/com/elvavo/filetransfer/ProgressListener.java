package com.elvavo.filetransfer;

/**
 * Transfer callbacks that ElvavoDownloader forwards to the caller's listener.
 */
public interface ProgressListener {
	void transferStarted(String sourceUrl, long contentLength);
	void transferred(long increased);
	void transferFinished(int errorCode, String localPath, String remoteUrl);
	void transferFailed(int errorCode, String sourceUrl);
}
