/*
 * Base for providers that refill a pending task queue with tasks that failed earlier, spacing
 * repeated reloads with a stepped delay. The first loadResendTasks call after a reset loads at
 * once on the calling thread. Later calls start a thread that sleeps for the current delay and
 * then loads, and the running flag blocks a second such thread while one is active. Callers step
 * through the delays with increaseDelay and return to immediate loading with resetDelay.
 * Subclasses supply the actual loading.
 */
package com.elvavo.connect.task;

import com.elvavo.Log;

import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class ElvavoChannelTaskProvider {
    /**
     * Delays in milliseconds, from 3 seconds up to 10 minutes. A delayIndex of -1 means no delay
     * has been chosen yet.
     */
    protected static int[] retryDelays = new int[]{3000, 5000, 10000, 30000, 60000, 180000, 600000};
    private int delayIndex = -1;
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Load tasks which were failed to execute
     */
    public final void loadResendTasks(Queue<ElvavoChannelTask> pendingTasks) {
        synchronized (this) {
            //It is the first time to recovery
            if (delayIndex == -1) {
                // This load runs while the lock is held, so increaseDelay and resetDelay wait
                // until it finishes.
                setRunning(true);
                doLoadResendTasks(pendingTasks);
                setRunning(false);
            } else {
                if (!isRunning()) {
                    // Copied so the sleeping thread keeps the delay chosen now, even if
                    // increaseDelay runs meanwhile.
                    final int index = delayIndex;

                    final Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                try {
                                    final int delay = retryDelays[index];
                                    Log.d("Delay for " + delay + " before load failed tasks");
                                    Thread.sleep(delay);
                                } catch (Exception e) {
                                    Log.e("Who interrupt me?!", e);
                                }
                                // Runs even if the sleep is interrupted. The finally block clears
                                // the flag even if loading throws.
                                doLoadResendTasks(pendingTasks);
                            } finally {
                                setRunning(false);
                            }
                        }
                    });
                    setRunning(true);
                    thread.start();
                } else {
                    Log.d("A provider thread is loading already. - " + getClass());
                }
            }
        }
    }

    /**
     * Do the real loading
     */
    abstract protected void doLoadResendTasks(Queue<ElvavoChannelTask> pendingTasks);

    public int increaseDelay() {
        synchronized (this) {
            // Stops at the last entry. Starting from -1, calls return 3000, then 5000, and so on
            // up to 600000, and every later call returns 600000 again.
            if ((delayIndex + 1) < retryDelays.length) {
                delayIndex++;
            }
            return retryDelays[delayIndex];
        }
    }

    public int getDelay() {
        synchronized (this) {
            // Index -1 gives 0. After one increaseDelay this returns 3000, and after two it
            // returns 5000.
            return delayIndex >= 0 ? retryDelays[delayIndex] : 0;
        }
    }

    public void resetDelay() {
        synchronized (this) {
            delayIndex = -1;
        }
    }

    public boolean isRunning() {
        synchronized (running) {
            return running.get();
        }
    }

    private void setRunning(boolean isRunning) {
        synchronized (running) {
            running.set(isRunning);
        }
    }
}
