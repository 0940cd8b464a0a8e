package com.m800.sdk.common;

import com.elvavo.Log;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Utility class providing an ability to run timeout task in real thread.
 */
public class ElvavoConcurrent {

    private static final String LOG_TAG = "M800SDK.Concurrent";

    public static ElvavoTimeoutThread newTimeoutThread() {
        return new ElvavoTimeoutThread();
    }

    /**
     * Wraps a task so it can sit in a DelayQueue. Exceptions from the task are caught here, so one
     * failing task does not end the timeout thread's loop.
     */
    public static class ElvavoDelayed implements Runnable, Delayed {

        /**
         * 60 * 1000 ms = 60 seconds, used when no timeout is given.
         */
        public static final long DefaultTimeout = 60 * 1000;
        private final Runnable task;
        private final long timeoutMillis;
        private final long deadlineNanos;

        public ElvavoDelayed(Runnable task, long timeoutMillis) {
            this.task = task;
            this.timeoutMillis = timeoutMillis;
            this.deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        }

        public ElvavoDelayed(Runnable task) {
            this(task, DefaultTimeout);
        }

        @Override
        public void run() {
            try {
                task.run();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public int compareTo(Delayed another) {
            // Order is the difference of the two delays in milliseconds, narrowed to int.
            return (int) (this.getDelay(TimeUnit.MILLISECONDS) - another.getDelay(TimeUnit.MILLISECONDS));
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // Reports the time left until timeoutMillis has passed since creation, converted to the requested unit.
            return unit.convert(deadlineNanos - System.nanoTime(), TimeUnit.NANOSECONDS);
        }
    }

    /**
     * Runs queued ElvavoDelayed tasks one at a time on this single thread. The queue belongs to
     * this thread, and callers add or remove tasks through it.
     */
    public static class ElvavoTimeoutThread extends Thread {

        private DelayQueue<ElvavoDelayed> queue = new DelayQueue<>();

        ElvavoTimeoutThread() {
        }

        ElvavoTimeoutThread(ElvavoDelayed o) {
            queue.add(o);
        }

        public DelayQueue<ElvavoDelayed> getDelayQueue() {
            return queue;
        }

        /**
         * Add a timeout task which will run on this thread.
         *
         * @param timeoutMs timeout in milliseconds
         * @return the enqueued task.
         */
        public ElvavoDelayed addTimeoutTask(Runnable r, long timeoutMs) {
            ElvavoDelayed timeoutTask = new ElvavoDelayed(r, timeoutMs);
            queue.add(timeoutTask);
            return timeoutTask;
        }

        public void addTimeoutTask(ElvavoDelayed elvavoDelayed) {
            queue.add(elvavoDelayed);
        }

        /**
         * Returns without error if the task was already taken or never added.
         */
        public void removeTimeoutTask(ElvavoDelayed elvavoDelayed) {
            queue.remove(elvavoDelayed);
        }

        @Override
        public void interrupt() {
            super.interrupt();
            // Pending tasks are dropped on interrupt, so none of them remain queued after the
            // thread stops.
            queue.clear();
            Log.v(LOG_TAG, "Timeout thread is interrputed.");
        }

        @Override
        public void run() {
            try {
                // interrupted() clears the flag. The loop also ends when take() is interrupted
                // while waiting.
                while (!interrupted()) {
                    queue.take().run();
                }
            } catch (InterruptedException e) {
                Log.d(LOG_TAG, "RealTime timeout thread was interrupted.");
            }
        }
    }

    /**
     * Creates timeout threads. Currently, it only accepts ElvavoDelayed.
     */
    private class TimeoutThreadFactory implements ThreadFactory {

        private int threadCount = 0;
        private static final String THREAD_NAME_PREFIX = "ElvavoTimeout_";

        @Override
        public Thread newThread(Runnable r) {

            Thread thread = null;

            // Only ElvavoDelayed tasks get a thread. Any other Runnable is logged and null is
            // returned.
            if (r instanceof ElvavoDelayed) {
                thread = new ElvavoTimeoutThread((ElvavoDelayed) r);
                thread.setName(THREAD_NAME_PREFIX + threadCount);
                // Threads are named ElvavoTimeout_0, ElvavoTimeout_1 and so on, counted per factory
                // instance.
                threadCount++;
            } else {
                Log.e(LOG_TAG, "Cannot create thread since task is not correct type.");
            }

            return thread;
        }
    }
}
