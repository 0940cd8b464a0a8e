/*
 * Runs Runnables on a pool that starts from one core thread, with threads named download_0,
 * download_1 and so on, and offers itself to RxJava through MySchedulers. The constructor builds
 * the queue, factory and pool once; execute rejects null and forwards each task to the pool.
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

public class DownloadTaskExecutor implements ThreadExecutor {
    private static final int corePoolSize = 1;//核心池中的线程数保持最小
    private static final int maxPoolSize = 2;
    /**
     * Keep-alive applies to threads above the core count; the core thread itself is kept.
     */
    private static final int keepAliveTime = 10;
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    /**
     * Unbounded, so tasks queue in FIFO order while threads are busy rather than being refused.
     */
    private final BlockingQueue<Runnable> workQueue;
    private final ThreadFactory threadFactory;
    private final ThreadPoolExecutor threadPool;

    DownloadTaskExecutor() {
        this.workQueue = new LinkedBlockingQueue<>();
        this.threadFactory = new DownloadTaskThreadFactory();
        this.threadPool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, keepAliveUnit, this.workQueue, this.threadFactory);
    }

    @Override
    public void execute(Runnable runnable) {
        // Fails fast with IllegalArgumentException; ThreadPoolExecutor would otherwise throw
        // NullPointerException.
        if (runnable == null) {
            throw new IllegalArgumentException("Runnable to execute cannot be null");
        }
        this.threadPool.execute(runnable);
    }

    @Override
    public Scheduler getScheduler() {
        return MySchedulers.getInstance().newScheduler(this);
    }

    private static class DownloadTaskThreadFactory implements ThreadFactory {
        private static final String threadNamePrefix = "download_";

        private int count = 0;

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, threadNamePrefix + count++);
        }
    }
}
