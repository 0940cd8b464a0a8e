package com.elvavo.utils;

import java.util.concurrent.Future;

/**
 * A Runnable that can dispatch itself through ElvavoServiceExecutor. Only the background variants
 * return a Future.
 */
public abstract class ElvavoRunnable implements Runnable {
	public void executeOnMainThread() {
		ElvavoServiceExecutor.postOnMainThread(this);
	}
	
	public Future<?> executeOnBackgroundThread() {
		return ElvavoServiceExecutor.submitToBackgroundThread(this);
	}
	
	public Future<?> executeOnBackgroundIOThread() {
		return ElvavoServiceExecutor.submitToBackgroundIOThread(this);
	}

	@Override
	public abstract void run();
}
