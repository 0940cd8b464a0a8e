/*
 * Provides RxJava's Android main-thread scheduler as a PostExecutionThread, so results can be
 * delivered on the UI thread.
 */
package com.data.ellanix.tng.consumer.executor;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;

import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;

public class MainThreadScheduler implements PostExecutionThread {
    private static MainThreadScheduler instance;

    private MainThreadScheduler() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public synchronized static MainThreadScheduler getInstance() {
        if (instance == null) {
            instance = new MainThreadScheduler();
        }
        return instance;
    }

    @Override
    public Scheduler getScheduler() {
        return AndroidSchedulers.mainThread();
    }
}
