/*
 * Keeps one process-wide cache that hands out an RxJava Scheduler per Executor, building it with
 * Schedulers.from on first request and returning the same Scheduler for later requests with an
 * equal executor.
 */
package com.domain.sinodynamic.tng.consumer.rx;

import com.domain.sinodynamic.tng.consumer.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import rx.Scheduler;
import rx.schedulers.Schedulers;

public class MySchedulers {
    private static final String TAG = "MySchedulers";

    // 静态内部类持有单例
    private static final class MySchedulersHolder {
        /**
         * Created on the first call to getInstance, when the JVM initialises this holder class.
         */
        private static final MySchedulers instance = new MySchedulers();
    }

    private Map<Executor, Scheduler> schedulers = new HashMap<>();

    /**
     * constructor method is private, create it in it's inner class.
     */
    private MySchedulers() {
    }

    public static MySchedulers getInstance() {
        return MySchedulersHolder.instance;
    }

    /**
     * Synchronized because the plain HashMap is shared between callers; entries are never removed.
     */
    public synchronized Scheduler newScheduler(Executor executor) {
        Scheduler scheduler = schedulers.get(executor);
        if (scheduler == null) {
            scheduler = Schedulers.from(executor);
            schedulers.put(executor, scheduler);
        } else {
            Log.d(TAG, "Reuse a Scheduler");
        }
        return scheduler;
    }

}
