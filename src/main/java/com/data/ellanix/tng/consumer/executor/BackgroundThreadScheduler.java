/*
 * Supplies a single RxJava Scheduler backed by the shared BackgroundExecutor, for use as a
 * PostExecutionThread.
 */
package com.data.ellanix.tng.consumer.executor;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;

import rx.Scheduler;
import rx.schedulers.Schedulers;

public class BackgroundThreadScheduler implements PostExecutionThread {
    private static BackgroundThreadScheduler instance = null;

    private Scheduler scheduler;

    public synchronized static BackgroundThreadScheduler getInstance() {
        if (instance == null) {
            instance = new BackgroundThreadScheduler();
        }
        return instance;
    }

    private BackgroundThreadScheduler() {
        // The Scheduler is built once here, so every getScheduler call returns the same Scheduler;
        // the factory ignores the mode string.
        this.scheduler = Schedulers.from(BackgroundExecutorFactory.getInstance().generate(""));
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }
}
