/*
 * Rate-limits events passed to an Operation: with execAsap, an event arriving at least threshold
 * milliseconds after the last run is dispatched at once, while sooner events are held so only the
 * newest reaches a single delayed flush. pending keeps a burst from scheduling more than one
 * flush, and push, pushNow and the flush all share the tool's lock.
 */
package com.elvavo.utils;

import com.google.common.base.Preconditions;
import com.elvavo.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class ElvavoDebounceTool<T> {
    private long threshold = 0;
    private boolean execAsap = true;
    private T latestEvent = null;
    private long lastExecutionTime = 0;
    private Operation<T> operation = null;
    private AtomicBoolean pending = new AtomicBoolean(false);

    public ElvavoDebounceTool(long threshold, boolean execAsap, Operation<T> operation) {
        this.threshold = threshold;
        this.execAsap = execAsap;
        this.latestEvent = null;
        this.operation = operation;
    }

    public synchronized void push(final T newEvent) {
        Preconditions.checkNotNull(newEvent, "Cannot push null event");

        long now = System.currentTimeMillis();

        // lastExecutionTime starts at 0, so the first push with execAsap runs at once. With
        // threshold 500, pushes at t=0, 200 and 300 dispatch the first, keep the 300 event over
        // the 200 one, and the flush processes it.
        if (execAsap && (now - lastExecutionTime) >= threshold) {
            dispatchEvent(newEvent);
            lastExecutionTime = now;
            pending.set(false);
        } else { //Debounce event
            if (latestEvent != null) {
                Log.d("LatestEvent - " + latestEvent + " will be replaced by " + newEvent);
            }
            latestEvent = newEvent;
            // With execAsap false, every push comes here, so events only ever run from the delayed
            // flush.
            scheduleDelayedExecution();
        }
    }

    /**
     * Bypasses debouncing: processes on the calling thread straight away and leaves latestEvent,
     * pending and lastExecutionTime untouched.
     */
    public synchronized void pushNow(final T newEvent) {
        Preconditions.checkNotNull(newEvent, "Cannot push null event");
        operation.process(newEvent);
    }

    private void dispatchEvent(final T event) {
        if (operation != null) {
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    operation.process(event);

                    lastExecutionTime = System.currentTimeMillis();
                }
            });
            // Cleared at once so that an already scheduled flush finds nothing left to process.
            latestEvent = null;
        }
    }

    private void scheduleDelayedExecution() {
        if (!pending.get()) {
            if (ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (ElvavoDebounceTool.this) {
                        // flush latest event
                        if (latestEvent != null) {
                            operation.process(latestEvent);
                            latestEvent = null;
                        }

                        lastExecutionTime = System.currentTimeMillis();
                        pending.set(false);
                    }
                }
            }, threshold)) {
                // pending is set only when posting succeeded, so a failed post lets the next push
                // try again.
                pending.set(true);
            }
        }
    }

    public T getLatestEvent() {
        return latestEvent;
    }

    public interface Operation<T> {
        void process(T event);
    }
}
