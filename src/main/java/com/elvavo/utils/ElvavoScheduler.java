package com.elvavo.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;

/**
 * Main-thread posting and background submission behind one interface; ElvavoSchedulerImpl forwards
 * each call to ElvavoServiceExecutor.
 */
public interface ElvavoScheduler {
	/**
	 * A handle to the scheduled call to allow for cancelling.
	 */
	public static interface Cancellable {
		/**
		 * Cancelling after the task has already run has no effect.
		 */
		void cancel();
	}

	/**
	 * Posts the given task to be executed on the main thread of the current process.
	 */
	void postOnMainThread(Runnable task);

	/**
	 * Posts the given task to be executed on the main thread of the current process after an elapsed time of
	 * {@code delayInMilliseconds}.
	 */
	Cancellable postDelayOnMainThread(Runnable task, long delayInMilliSeconds);

	/**
	 * Submits an asynchronous task to be executed on a background thread.
	 */
	Future<?> submitToBackgroundThread(@Nonnull Runnable task);

	/**
	 * Submits an asynchronous task to be executed on a background thread for IO operation.
	 */
	Future<?> submitToBackgroundIOThread(@Nonnull Runnable task);
	
	/**
	 * Submits an asynchronous task to be executed on a background thread.
	 */
	<T> Future<T> submitToBackgroundThread(@Nonnull Callable<T> callable) throws Exception;
}
