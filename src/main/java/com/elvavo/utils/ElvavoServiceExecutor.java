/*
 * Runs work off and on the Android main thread through one process-wide instance. That instance
 * holds a growing pool for general background tasks, a bounded pool for IO tasks, and a Handler
 * bound to the main Looper. initiateSharedExecutor must run before any static helper, since each
 * helper fetches the instance through getSharedExecutor, which throws when none exists. Both pools
 * report task exceptions through logTaskFailure after each task ends, because submit keeps them
 * inside the returned Future.
 */
package com.elvavo.utils;

import android.content.Context;
import android.os.Handler;

import com.elvavo.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

public class ElvavoServiceExecutor {

	public static final String DEBUG_TAG = ElvavoServiceExecutor.class.getSimpleName();
	/**
	 * Every read and write goes through the class-synchronized methods. A second
	 * initiateSharedExecutor call replaces the instance and its pools for all later callers.
	 */
	private static volatile ElvavoServiceExecutor sharedInstance = null;

	private final ExecutorService backgroundExecutor;
	private final ExecutorService ioExecutor;
	private final Handler mainHandler;

	/**
	 * Gets the shared instance of {@link ElvavoServiceExecutor}
	 *
	 * @return the {@link ElvavoServiceExecutor} instance
	 * @see #initiateSharedExecutor(Context)
	 *
	 */
	public static synchronized ElvavoServiceExecutor getSharedExecutor() {
		// Throws rather than creating an instance lazily, because construction needs a Context for
		// the main Looper.
		if(sharedInstance == null) {
			throw new NullPointerException("ElvavoServiceExecutor cannot be instantiated");
		}
		return sharedInstance;
	}

	public static synchronized void initiateSharedExecutor(@Nonnull Context context) {
		sharedInstance = new ElvavoServiceExecutor(context);
	}

	private ElvavoServiceExecutor(@Nonnull Context context) {
		ElvavoThreadFactory backgroundFactory = new ElvavoThreadFactory("ElvavoExecutorThread");
		backgroundExecutor = new ElvavoThreadPoolExecutor(backgroundFactory);

		ElvavoThreadFactory ioFactory = new ElvavoThreadFactory("ElvavoIOExecutorThread");
		ioExecutor = new ElvavoIOThreadPoolExecutor(ioFactory);

		mainHandler = new Handler(context.getMainLooper());
	}

	/**
	 * To post a {@link Runnable} on main thread
	 *
	 * @param run the task to be added as pending in main thread
     */
	public static void postOnMainThread(@Nonnull Runnable run) {
		getSharedExecutor().mainHandler.post(run);
	}

	public static Handler getMainHandler() {
		return getSharedExecutor().mainHandler;
	}

	/**
	 * To post a {@link Runnable} on main thread with a delay
	 *
	 * @param run the task to be added as pending in main thread
	 * @return true if posted successfully
     */
	public static boolean postOnMainThread(@Nonnull Runnable run, @Nonnegative long delayMillis) {
		return getSharedExecutor().mainHandler.postDelayed(run, delayMillis);
	}

	/**
	 * To remove a {@link Runnable} in waiting list on main thread
	 *
	 * @param run the pending task to be removed on main thread
     */
	public static void removePendingOnMainThread(@Nonnull Runnable run) {
		// Removes only pending posts of this same Runnable instance; a Runnable that is already
		// running is not stopped.
		getSharedExecutor().mainHandler.removeCallbacks(run);
	}

	public static Future<?> submitToBackgroundThread(@Nonnull Runnable run) {
		return getSharedExecutor().backgroundExecutor.submit(run);
	}

	public static <T> Future<T> submitToBackgroundThread(@Nonnull Callable<T> callable) {
		return getSharedExecutor().backgroundExecutor.submit(callable);
	}

	public static Future<?> submitToBackgroundIOThread(@Nonnull Runnable run) {
		return getSharedExecutor().ioExecutor.submit(run);
	}

	private static class ElvavoThreadFactory implements ThreadFactory {
		private int threadCount = 0;
		private final String namePrefix;

		public ElvavoThreadFactory(String namePrefix) {
			this.namePrefix = namePrefix;
		}

		@Override
		@Nonnull
		public Thread newThread(@Nonnull Runnable r) {
			// Threads are numbered from 0 per factory, so the second background thread is named
			// "ElvavoExecutorThread[1]".
			return new Thread(r, namePrefix + "[" + (threadCount ++) + "]");
		}
	}

	private static class ElvavoThreadPoolExecutor extends ThreadPoolExecutor {

		protected ElvavoThreadPoolExecutor(@Nonnull ThreadFactory threadFactory) {
			// Zero core threads and a SynchronousQueue mean no task waits in a queue. Each task
			// goes to an idle thread, or else a new thread is made with no upper bound, and a
			// thread idle for 60 seconds exits.
			super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), threadFactory);
		}

		@Override
		public void afterExecute(Runnable r, Throwable t) {
			super.afterExecute(r, t);
			logTaskFailure(r, t);
		}
	}

	private static class ElvavoIOThreadPoolExecutor extends ThreadPoolExecutor {

		/**
		 * One more than the processor count, and at least 2: 4 processors give 5 threads, and 1
		 * processor gives 2.
		 */
		private static final int POOL_SIZE = Math.max(2, Runtime.getRuntime().availableProcessors() + 1);

		protected ElvavoIOThreadPoolExecutor(@Nonnull ThreadFactory threadFactory) {
			// Core and maximum sizes are equal and the queue is unbounded, so at most POOL_SIZE
			// tasks run at once and the rest wait in order.
			super(POOL_SIZE, POOL_SIZE, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
			// Lets even core threads exit after 60 idle seconds, so an idle IO pool holds no
			// threads.
			allowCoreThreadTimeOut(true);
		}

		@Override
		public void afterExecute(Runnable r, Throwable t) {
			super.afterExecute(r, t);
			logTaskFailure(r, t);
		}
	}

	private static void logTaskFailure(Runnable r, Throwable t) {
		// Tasks given to submit arrive wrapped in a FutureTask, which catches the task's exception
		// itself. That leaves t null, so the failure must be read back from the future.
		if (r instanceof FutureTask<?>) {
			final FutureTask<?> futureTask = (FutureTask<?>) r;
			Exception ex = null;
			try {
				// Does not block, because afterExecute runs after the task has finished. A task
				// failure surfaces here as an ExecutionException wrapping the real cause.
				futureTask.get();
			} catch (CancellationException e) {
				Log.d("Runnable [" + r + "] was canceled.");
			} catch (Exception e) {
				ex = e;
			}

			if (ex != null) Log.e(DEBUG_TAG, "exception in background task", ex);
		} else if (t != null) {
			if (t instanceof CancellationException) {
				Log.d("Runnable [" + r + "] was canceled.");
			} else {
				Log.e(DEBUG_TAG, "exception in background task");
			}
		}
	}
}
