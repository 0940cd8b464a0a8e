/*
 * Downloads a file over HTTP GET into a local path and reports progress, success or a negative
 * DownloadError code through a ProgressListener. downloadSync runs the transfer on the calling
 * thread; the async variants only submit it to the background IO executor and return its Future.
 * The MFS variant builds URLs from the sorted file-server allocations stored in the database,
 * tries each in turn and then a built-in default server, and wraps the caller's listener so that
 * only the final attempt's failure, or a user cancel, is reported.
 */
package com.elvavo.filetransfer;

import com.elvavo.Log;
import com.elvavo.connect.ElvavoHttpUrlConnection;
import com.elvavo.connect.ElvavoHttpUrlConnectionBuilder;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FileDownload {
	private final static String logTag = FileDownload.class.getSimpleName();

	public enum DownloadError {
		MalformedUrlExceptionError,
		IoExceptionError,
		UriSyntaxError,
		UnknownError,
		UserCanceled,
		DownloadInProgress;
		/**
		 * Codes follow declaration order: MalformedUrlExceptionError is -1, IoExceptionError -2,
		 * UserCanceled -5, so reordering the constants changes the codes.
		 */
		private final int mErrorCode = -(ordinal() + 1);

		public int getCode() {
			return mErrorCode;
		}

		public static DownloadError fromCode(int errorCode) {
			DownloadError[] errors = values();
			// Reverses getCode: -3 gives index 2, UriSyntaxError; 0 or any positive code gives a
			// negative index and so null.
			int index = -(errorCode + 1);
			return index >= 0 && index < errors.length ? errors[index] : null;
		}
	};

	private FileDownload() {
	}

	public static Future<?> downloadAsync(final @Nonnull URI downloadUri, final @Nonnull String localPath,
			final @Nonnull ProgressListener progressListener, final @Nonnull AtomicBoolean cancelListener) {
		Runnable downloadCall = new Runnable() {
			public void run() {
				FileDownload.downloadSync(downloadUri, localPath, progressListener, cancelListener);
			}
		};

		return ElvavoServiceExecutor.submitToBackgroundIOThread(downloadCall);
	}

	public static Future<?> downloadFromMfsAsync(final @Nonnull String uri, final @Nonnull String localPath,
			final @Nonnull ProgressListener progressListener) {
		// Null headers and a timeout of -1 make downloadSync send no extra headers and use its
		// 30-second default.
		return downloadFromMfsAsync(uri, localPath, progressListener, null, -1);
	}

	public static Future<?> downloadFromMfsAsync(final @Nonnull String uri, final @Nonnull String localPath,
			final @Nonnull ProgressListener progressListener,
			final @Nullable Map<String, String> httpHeaders, final int timeout) {
		return ElvavoServiceExecutor.submitToBackgroundIOThread(new Runnable() {
			public void run() {
				FileDownload.downloadFromMfsSync(uri, localPath, progressListener, httpHeaders, timeout);
			}
		});
	}

	/**
	 * Synchronously query active MFS instances and download file
	 * @param uri - uri
	 * @param localPath - Full pathname of local file
	 * @param progressListener - progress listener
	 * @return Boolean
	 */
	public static boolean downloadFromMfsSync(final @Nonnull String uri, final @Nonnull String localPath,
			final @Nonnull ProgressListener progressListener,
			final @Nullable Map<String, String> httpHeaders, final int timeout) {
		List<MUMSInstanceAllocation> sortedAllocatedResource = ElvavoDatabase.System.getSortedAllocatedResource(
				MUMSInstanceAllocation.Type.FS);

		URI destUri;
		boolean downloadCompleted = false;
		while (true) {
			// With allocations A and B the loop tries A, then B, then, once the list is empty, the
			// default server from formMfsUrl(null, ...); only that last try has lastUrl set.
			boolean lastUrl = sortedAllocatedResource.isEmpty();
			MUMSInstanceAllocation mfs = lastUrl ? null : sortedAllocatedResource.remove(0);
			String url = formMfsUrl(mfs, uri);
			try {
				destUri = new URI(url);
			} catch (URISyntaxException e) {
				Log.e(logTag, "Failed to create URI", e);
				// A bad URL for one allocation just moves on to the next; UriSyntaxError is
				// reported only on the last URL.
				if (lastUrl) {
					DownloadError error = DownloadError.UriSyntaxError;
					progressListener.transferFailed(error.getCode(), null);
					return false;
				}
				continue;
			}

			// Failures of attempts before the last are hidden from the caller, so a later server
			// can still succeed.
			MfsProgressListener listener = new MfsProgressListener(progressListener, lastUrl);
			final AtomicBoolean isCancelled = new AtomicBoolean();
			downloadCompleted = downloadSync(destUri, localPath, listener, httpHeaders, isCancelled, timeout);

			File localFile = new File(localPath);
			// A partial file from a failed attempt is removed so the next attempt, or the caller,
			// does not find it.
			if (!downloadCompleted && localFile.isFile()) {
				if (localFile.delete()) {
					Log.w(logTag, "Failed to download, remove local tmp file");
				}
			}

			// The loop ends after the last URL, a user cancel or a success, checked in that order.
			if (lastUrl) {
				break;
			}

			/*
			 * If user manually stopped the download, then skip the retry attempt by
			 * simulating last failed attempt.
			 */
			if (listener.userCanceled) {
				break;
			}

			if (downloadCompleted) {
				break;
			}
		}

		return downloadCompleted;
	}

	private static class MfsProgressListener implements ProgressListener {

		private boolean userCanceled = false;
		private final ProgressListener delegate;
		private final boolean reportFailures;

		MfsProgressListener(ProgressListener progressListener, boolean shouldReportFailure) {
			this.delegate = progressListener;
			this.reportFailures = shouldReportFailure;
		}

		public void transferred(long bytesTransferred) {
			if (delegate != null) {
				delegate.transferred(bytesTransferred);
			}
		}

		public void transferStarted(String localFilePath, long fileSize) {
			if (delegate != null) {
				delegate.transferStarted(localFilePath, fileSize);
			}
		}

		public void transferFinished(int statusCode, String remotePath, String localFilePath) {
			if (delegate != null) {
				delegate.transferFinished(statusCode, remotePath, localFilePath);
			}
		}

		public void transferFailed(int statusCode, String localFilePath) {
			// userCanceled stays true once set, and a cancel failure is forwarded even on an
			// attempt before the last.
			if (DownloadError.UserCanceled.getCode() == statusCode) {
				this.userCanceled = true;
			}
			if (reportFailures || userCanceled) {
				if (delegate != null) {
					delegate.transferFailed(statusCode, localFilePath);
				}
			}
		}
	};

	/**
	 * Form a MUMS host name prefix:port/uri from service allocation plus uri
	 * path string (excluding protocol and server address).
	 *
	 * @param resource - MUMS allocated resource
	 * @param uri - URI string excluding protocol and server address. i.e. /profile/uid/...
	 * @return MUMS URL
	 */
	public static String formMfsUrl(final MUMSInstanceAllocation resource, final @Nonnull String uri) {
		// Fallback values used when no allocation is given, which happens once the sorted list is
		// exhausted.
		String host = "fileserver.example";
		String port = "80";
		String protocol = "http";

		if (resource != null) {
			host = resource.getHost();
			port = resource.getPort();
			protocol = resource.getProtocol();
		}

		return protocol + "://" + host + ":" + port + uri;
	}

	/**
	 * Synchronously download file from the given URI
	 *
	 * @param uri - Full URI of the file to download from (i.e.,
	 *            "http://example.com/example.bin)
	 * @param localPath - Full pathname of local file
	 * @param progressListener - progress listener
	 * @return Boolean
	 */
	public static boolean downloadSync(final @Nonnull URI uri, final @Nonnull String localPath,
			final @Nonnull ProgressListener progressListener, final @Nonnull AtomicBoolean isCancelled) {
		return downloadSync(uri, localPath, progressListener, null, isCancelled);
	}

	public static boolean downloadSync(final @Nonnull URI uri, final @Nonnull String localPath,
			final @Nonnull ProgressListener progressListener, final @Nullable Map<String, String> httpHeaders,
			final @Nonnull AtomicBoolean isCancelled) {
		return downloadSync(uri, localPath, progressListener, httpHeaders, isCancelled, -1);
	}

	private static boolean downloadSync(final @Nonnull URI uri, final @Nonnull String localPath,
			final @Nonnull ProgressListener progressListener, final @Nullable Map<String, String> httpHeaders,
			final @Nonnull AtomicBoolean isCancelled, final int timeout) {
		Log.d(logTag, "Request to download: " + uri);
		boolean downloadCompleted;

		File destDir = new File(localPath).getParentFile();
		// Missing parent directories are created first; a failed mkdirs reports IoExceptionError
		// before any network call.
		if (!destDir.exists()) {
			if (!destDir.mkdirs()) {
				DownloadError error = DownloadError.IoExceptionError;
				progressListener.transferFailed(error.getCode(), localPath);
				return false;
			}
		}

		URL url;
		try {
			// The URI is reparsed as a URL, so one whose scheme URL cannot handle fails here as
			// MalformedUrlExceptionError.
			url = new URL(uri.toString());
		} catch (MalformedURLException me) {
			Log.e(logTag, "Invalid url: " + uri, me);
			DownloadError error = DownloadError.MalformedUrlExceptionError;
			progressListener.transferFailed(error.getCode(), localPath);
			return false;
		}

		boolean ok;

		try {
			/* Connection timeout: the caller's value if positive, otherwise 30 secs */
			ElvavoHttpUrlConnectionBuilder builder =
					new ElvavoHttpUrlConnectionBuilder(url, "GET").connectionTimeout(timeout > 0 ? timeout : 30000);

			if (httpHeaders != null) {
				builder.newHeader(httpHeaders);
			}

			ElvavoHttpUrlConnection conn = builder.build();

			conn.download(localPath, new ElvavoHttpUrlConnection.ProgressListener() {
				boolean started = false;

				@Override
				public boolean onProgress(long bytesCompleted, long bytesTotal) {
					// transferStarted fires once, on the first progress callback, with the total
					// the connection reports.
					if (!started) {
						started = true;
						progressListener.transferStarted(localPath, bytesTotal);
					}
					progressListener.transferred(bytesCompleted);
					// The return value is the negation of the cancel flag, which is how a cancel
					// reaches the connection.
					return !isCancelled.get();
				}

				@Override
				public int getProgressInterval() {
					return 500;
				}
			});
			downloadCompleted = true;
			// Reached only when download returns without throwing; success is reported as 200 with
			// the ASCII form of the URI.
			progressListener.transferFinished(HttpURLConnection.HTTP_OK, uri.toASCIIString(), localPath);
		} catch (IOException e) {
			Log.e(logTag, "Failed to download file", e);

			DownloadError error = DownloadError.IoExceptionError;
			int errorCode = error.getCode();

			// An IOException while the flag is set is reported as UserCanceled (-5) instead of
			// IoExceptionError (-2), which is the code MfsProgressListener checks for.
			if (isCancelled.get()) {
				error = DownloadError.UserCanceled;
				errorCode = error.getCode();
			}

			progressListener.transferFailed(errorCode, localPath);
			downloadCompleted = false;
		}
		ok = downloadCompleted;

		return ok;
	}
}
