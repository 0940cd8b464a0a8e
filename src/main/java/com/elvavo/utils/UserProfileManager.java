/*
 * Collects user IDs that need a profile refresh in a deque and sends them to the connection in
 * batches, from one background task at a time. updateUserProfile queues an ID and starts the task
 * only when the running flag moves from false to true. The task drains the deque, requeues a batch
 * whose request fails, and pauses between requests. It clears the flag once nothing is left.
 */
package com.elvavo.utils;

import com.elvavo.Log;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.type.ElvavoError;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

public class UserProfileManager {
    public enum Priority {
        HIGH, // Request profile as soon as possible.
        NORMAL // Queued behind pending requests.
    }

    private static final String TAG = UserProfileManager.class.getSimpleName();
    private static final int MAX_BATCH_SIZE = 50;
    private static final long QUERY_INTERVAL_MILLIS = 3000;

    private final LinkedBlockingDeque<String> pendingJids;
    private final IElvavoConnect connection;
    private final AtomicBoolean running;

    public UserProfileManager(IElvavoConnect elvavoConnect) {
        connection = elvavoConnect;
        pendingJids = new LinkedBlockingDeque<>();
        running = new AtomicBoolean(false);
    }

    public void updateUserProfile(@Nonnull String jid, @Nonnull Priority updatePriority) {
        if (jid.isEmpty()) {
            return;
        }

        // HIGH moves an ID that is already queued to the front rather than keeping a second copy.
        // NORMAL leaves an existing entry where it is.
        if (updatePriority == Priority.HIGH) { // place to front
            if (pendingJids.contains(jid)) {
                pendingJids.remove(jid);
            }
            pendingJids.offerFirst(jid);
        } else { // place to tail if not exists
            if (!pendingJids.contains(jid)) {
                pendingJids.offerLast(jid);
            }
        }

        if (running.compareAndSet(false, true)) {
            ElvavoServiceExecutor.submitToBackgroundThread(new UpdateUserProfileTask());
        }
    }

    private class UpdateUserProfileTask implements Runnable {

        @Override
        public void run() {
            Set<String> batch = new HashSet<>();

            while (true) {
                try {
                    // Waits up to 5 seconds for the next ID, so a lone ID is sent about 5 seconds
                    // after it arrives. With 3 queued, three polls return at once, the fourth
                    // times out, and a batch of 3 goes out. An interrupt here also falls through
                    // to sending whatever has been collected.
                    String jid = pendingJids.pollFirst(5, TimeUnit.SECONDS);
                    if (jid != null) {
                        batch.add(jid);
                        // keep collecting until the batch is full or the queue runs dry
                        if (batch.size() < MAX_BATCH_SIZE) {
                            continue;
                        }
                    }
                } catch (InterruptedException ignored) {
                }

                if (batch.size() == 0) {
                    // batch size is 0, this means there's no more task, set running state to false and exit task
                    // unless jids were queued meanwhile and this task can claim the running state again
                    running.set(false);
                    // A caller that queued an ID after the last poll saw running still true and
                    // started no task, so the deque is checked again after clearing the flag. This
                    // task resumes only if it wins the flag back; otherwise another task now owns
                    // the queue.
                    if (pendingJids.isEmpty() || !running.compareAndSet(false, true)) {
                        break;
                    }
                    continue;
                }

                Log.d(TAG, "Start to query user profile...");
                if (connection.requestUserProfile(batch.toArray(new String[batch.size()]), null) != ElvavoError.NO_ERROR.code()) {
                    // Inserts batched changes to last
                    for (String failedJid : batch) {
                        // Failed IDs go to the tail, behind any queued meanwhile, and an ID
                        // already queued again is not added twice.
                        if (!pendingJids.contains(failedJid)) {
                            pendingJids.offerLast(failedJid);
                        }
                    }
                }

                batch.clear();
                try {
                    // Spaces requests at least 3 seconds apart.
                    Thread.sleep(QUERY_INTERVAL_MILLIS);
                } catch (InterruptedException e) {
                    // Keeps the interrupt status and releases the flag. IDs left in the deque wait
                    // until the next updateUserProfile starts a new task.
                    Thread.currentThread().interrupt();
                    running.set(false);
                    break;
                }
            }
        }
    }
}
