/*
 * Runs Runnables on a fixed pool of five threads and offers itself to RxJava through MySchedulers.
 * The constructor builds the queue, thread factory and pool once; execute rejects null and hands
 * each task to that pool.
 */
package com.data.ellanix.tng.consumer.executor;

import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.rx.MySchedulers;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import rx.Scheduler;

public class BackgroundExecutor implements ThreadExecutor {
    private static final int corePoolSize = 5;//核心池中的线程数保持最小
    /**
     * Equal to corePoolSize, so the pool stays at five threads.
     */
    private static final int maxPoolSize = 5;
    private static final int keepAliveTime = 100;
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    /**
     * Unbounded, so when all five threads are busy, new tasks wait here in FIFO order rather than
     * being refused.
     */
    private final BlockingQueue<Runnable> workQueue;
    private final ThreadFactory threadFactory;
    private final ThreadPoolExecutor threadPool;

    BackgroundExecutor() {
        this.workQueue = new LinkedBlockingQueue<>();
        this.threadFactory = new BackgroundThreadFactory();
        this.threadPool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, keepAliveUnit, this.workQueue, this.threadFactory);
    }

    @Override
    public void execute(Runnable runnable) {
        if (runnable == null) {
            throw  new IllegalArgumentException("Runnable to execute cannot be null");
        }
        this.threadPool.execute(runnable);
    }

    @Override
    public Scheduler getScheduler() {
        return MySchedulers.getInstance().newScheduler(this);
    }

    private static class BackgroundThreadFactory implements  ThreadFactory {
        private static final String threadNamePrefix = "Pikachu_";

        private int count = 0;

        @Override
        public Thread newThread(Runnable runnable) {
            // Names come from a counter held by this factory, so the first five threads become
            // Pikachu_0 to Pikachu_4.
            return new Thread(runnable, threadNamePrefix + count++);
        }
    }
}
