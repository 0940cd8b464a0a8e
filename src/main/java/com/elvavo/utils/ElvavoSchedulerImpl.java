/*
 * Adapts the static ElvavoServiceExecutor calls to the ElvavoScheduler interface; only the delayed
 * post adds behaviour, by wrapping the main Handler in a Cancellable.
 */
package com.elvavo.utils;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;

/**
 * Holds no state; every call goes through ElvavoServiceExecutor and its main Handler.
 */
public class ElvavoSchedulerImpl implements ElvavoScheduler {
	@Override
	public void postOnMainThread(Runnable task) {
		ElvavoServiceExecutor.postOnMainThread(task);
	}

	@Override
	public Cancellable postDelayOnMainThread(final Runnable task, long delayInMilliSeconds) {
		final Handler handler = ElvavoServiceExecutor.getMainHandler();
		handler.postDelayed(task, delayInMilliSeconds);

		return new Cancellable() {
			@Override
			public void cancel() {
				// Uses the captured Handler and Runnable, so cancel removes every pending post of
				// this task on that handler; once the task has run, it does nothing.
				handler.removeCallbacks(task);
			}
		};
	}

	@Override
	public <T> Future<T> submitToBackgroundThread(@Nonnull Callable<T> callable) throws Exception {
		return ElvavoServiceExecutor.submitToBackgroundThread(callable);
	}

	@Override
	public Future<?> submitToBackgroundThread(@Nonnull Runnable task) {
		return ElvavoServiceExecutor.submitToBackgroundThread(task);
	}

	@Override
	public Future<?> submitToBackgroundIOThread(@Nonnull Runnable task) {
		return ElvavoServiceExecutor.submitToBackgroundIOThread(task);
	}
}
