/*
 * Queues download tasks and feeds them from one background loop into the subclass's
 * processRequest, while a fair semaphore caps how many run at once. download registers each task's
 * wrapper listener under its key and starts the loop if none is running. The wrapper forwards
 * progress to the caller and, on finish or failure, returns the permit and drops its key entry.
 * The loop ends after ten idle seconds.
 */
package com.elvavo.filetransfer;

import com.google.common.collect.Maps;
import com.elvavo.Log;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class ElvavoDownloader<T extends IElvavoDownloaderTask> {

	private static final String logTag = ElvavoDownloader.class.getSimpleName();

	private final LinkedBlockingQueue<ElvavoDownloaderListener<T>> requestQueue = new LinkedBlockingQueue<ElvavoDownloaderListener<T>>();
	private final Semaphore taskSemaphore;
	/**
	 * Weak references, so an entry does not keep its wrapper alive; an entry whose wrapper was
	 * collected counts as absent and is removed when next looked up.
	 */
	private final ConcurrentMap<String, WeakReference<ElvavoDownloaderListener<T>>> listenersByKey = Maps.newConcurrentMap();
	private final int downloadDelay;

	private Future<?> downloadFuture = null;

	protected ElvavoDownloader(@Nonnegative int maxConcurrentDownloadTask, @Nonnegative int delayOnEachDownload) {
		// One permit per concurrent task, granted in FIFO order; the loop takes a permit before
		// polling and releaseListener gives it back.
		taskSemaphore = new Semaphore(maxConcurrentDownloadTask, true);
		downloadDelay = delayOnEachDownload;
	}

	protected synchronized void download(@Nonnull T task, @Nullable ProgressListener listener) {
		final String key = task.geTaskKey();

		final WeakReference<ElvavoDownloaderListener<T>> downloadListener = listenersByKey.get(key);
		// A live wrapper under the same key means the task is already queued or running, so the
		// caller gets DownloadInProgress through transferFailed and nothing is queued; a collected
		// one is stale and gets replaced.
		if (downloadListener != null) {
			final ElvavoDownloaderListener<T> weakCb = downloadListener.get();
			if (weakCb != null) {
				if (listener != null) {
					listener.transferFailed(FileDownload.DownloadError.DownloadInProgress.getCode(), null);
				}
				return;
			} else {
				listenersByKey.remove(key);
			}
		}

		final ElvavoDownloaderListener<T> downloaderlistener = new ElvavoDownloaderListener<>(this, task, listener);
		listenersByKey.put(key, new WeakReference<>(downloaderlistener));
		requestQueue.add(downloaderlistener);
		// The loop clears downloadFuture when it exits idle, so a null or finished future means no
		// loop is polling and a new one must be submitted.
		if (downloadFuture == null || (downloadFuture != null && downloadFuture.isDone())) {
			downloadFuture = ElvavoServiceExecutor.submitToBackgroundThread(downloadLoop);
		}
	}

	@Nullable
	public ProgressListener getProgressListener(@Nonnull String key) {
		final WeakReference<ElvavoDownloaderListener<T>> downloadListener = listenersByKey.get(key);
		final ElvavoDownloaderListener<T> downloaderlistener = (downloadListener == null) ? null : downloadListener.get();

		ProgressListener listener = null;
		if (downloaderlistener == null) {
			if (downloadListener != null) {
				// Two-argument remove drops the entry only if it still maps to this stale
				// reference, leaving any newer registration under the key.
				listenersByKey.remove(key, downloadListener);
			}
		} else listener = downloaderlistener.progressListener;

		return listener;
	}

	public void cancelDownload(@Nonnull String key) {
		final WeakReference<ElvavoDownloaderListener<T>> listener = listenersByKey.remove(key);
		final ElvavoDownloaderListener<T> downloaderlistener = (listener == null) ? null : listener.get();

		// With no live wrapper this removes nothing; a running task is interrupted only if its
		// future was recorded through setDownloadThread.
		requestQueue.remove(downloaderlistener);

		Future<?> downloadThread = (downloaderlistener == null) ? null : downloaderlistener.getDownloadThread();
		if (downloadThread != null) {
			downloadThread.cancel(true);
		}
	}

	public synchronized void cancelAll() {
		requestQueue.clear();
		final Set<String> keySet = new HashSet<>(listenersByKey.keySet());
		for (String key : keySet) {
			cancelDownload(key);
		}
	}

	private final Runnable downloadLoop = new Runnable() {

		@Override
		public void run() {
			ElvavoDownloaderListener<T> downloaderlistener = null;
			do {
				try {
					// Blocks until fewer than the configured number of tasks are in flight; the
					// permit stays held until the task's wrapper reports finish or failure.
					taskSemaphore.acquire();
				} catch (InterruptedException e) {
					Log.w(logTag, "mDownloadTaskSemaphore.acquire() interrupted: " + e.getMessage());
					return;
				}

				try {
					downloaderlistener = requestQueue.poll(10, TimeUnit.SECONDS);
					if (downloaderlistener == null) {
						// Rechecking while holding the downloader's lock, which download also
						// takes, means a request added during the timeout is either polled here or
						// finds downloadFuture null and starts a new loop.
						synchronized (ElvavoDownloader.this) {
							downloaderlistener = requestQueue.poll();
							if (downloaderlistener == null) {
								downloadFuture = null;
								throw new InterruptedException("No more download request in the queue before timeout.");
							}
						}
					}
				} catch (InterruptedException e) {
					Log.d(logTag, "mDownloadRequestQueue.poll(): " + e.getMessage());
					taskSemaphore.release();
					return;
				}

				processRequest(downloaderlistener);
			} while(true);
		}
	};

	private void releaseListener(@Nonnull String key, @Nonnull ElvavoDownloaderListener<T> owner) {
		taskSemaphore.release();
		final WeakReference<ElvavoDownloaderListener<T>> ref = listenersByKey.get(key);
		// Only the wrapper still registered under the key is removed, so a finished request does
		// not unregister a newer one with the same key; the permit is released either way.
		if (ref != null && ref.get() == owner) {
			listenersByKey.remove(key, ref);
		}
	}

	protected abstract void processRequest(@Nonnull ElvavoDownloaderListener<T> task);

	final static public class ElvavoDownloaderListener<T extends IElvavoDownloaderTask> implements ProgressListener {
		private final WeakReference<ElvavoDownloader<T>> downloaderRef;
		private final T downloadTask;
		private final ProgressListener progressListener;
		private Future<?> downloadThread = null;

		private ElvavoDownloaderListener(@Nonnull ElvavoDownloader<T> downloader,
										@Nonnull T downloadTask,
										@Nullable ProgressListener progressListener) {
			this.downloaderRef = new WeakReference<ElvavoDownloader<T>>(downloader);
			this.downloadTask = downloadTask;
			this.progressListener = progressListener;
		}

		public final void setDownloadThread(Future<?> downloadThread) {
			this.downloadThread = downloadThread;
		}

		private Future<?> getDownloadThread() {
			return downloadThread;
		}

		@Override
		final public void transferStarted(String sourceUrl, long contentLength) {
			if (progressListener != null) {
				progressListener.transferStarted(sourceUrl, contentLength);
			}
		}

		@Override
		final public void transferred(long transfered) {
			if (progressListener != null) {
				progressListener.transferred(transfered);
			}
		}

		@Override
		final public void transferFinished(int errorCode, String localPath, String remoteUrl) {
			downloadThread = null;
			final ElvavoDownloader<T> downloader = downloaderRef.get();

			if (downloader != null) {
				// Sleeping downloadDelay milliseconds on the reporting thread before the permit is
				// returned spaces out successive downloads; the caller's listener hears of the
				// finish only after this.
				if (downloader.downloadDelay > 0) {
					try {
						Thread.sleep(downloader.downloadDelay);
					} catch (InterruptedException e) {
						Log.e("Interrupted", e);
					}
				}
				downloader.releaseListener(downloadTask.geTaskKey(), this);
			}
			if (progressListener != null) {
				progressListener.transferFinished(errorCode, localPath, remoteUrl);
			}
		}

		@Override
		final public void transferFailed(int errorCode, String sourceUrl) {
			downloadThread = null;
			final ElvavoDownloader<T> downloader = downloaderRef.get();
			if (downloader != null) {
				downloader.releaseListener(downloadTask.geTaskKey(), this);
			}
			if (progressListener != null) {
				progressListener.transferFailed(errorCode, sourceUrl);
			}
		}

		public T getDownloadTask() {
			return downloadTask;
		}
	}
}
