/*
 * Delivers changed-object notifications to table listeners off the caller's thread.
 * asyncBroadcastObjectChange queues the object and, under the instance monitor, submits the drain
 * task to the background executor when none is running. The task takes queued objects in order and
 * calls each object's table listeners, stopping after ten minutes with nothing queued. Before
 * exiting, it clears broadcastFuture under the same monitor, so a later submission starts it again
 * and an object queued as it stops is still drained.
 */
package com.elvavo.database;

import com.elvavo.Log;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

class ManagedObjectBroadcaster {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile ManagedObjectBroadcaster instance = null;

    private final LinkedBlockingQueue<ManagedObject> pendingObjects = new LinkedBlockingQueue<>();

    /**
     * Read and written only under this object's monitor.
     */
    private Future<?> broadcastFuture = null;

    private ManagedObjectBroadcaster() {
    }

    public static ManagedObjectBroadcaster getInstance() {
        if (instance == null) {
            synchronized (ManagedObjectBroadcaster.class) {
                if (instance == null) {
                    instance = new ManagedObjectBroadcaster();
                }
            }
        }

        return instance;
    }

    private final Runnable broadcastTask = new Runnable() {
        @Override
        public void run() {
            while (true) {
                ManagedObject object = null;
                try {
                    // A 10-minute idle poll ends the task. An interrupt also leaves object null,
                    // so it ends the task too when nothing is queued.
                    object = pendingObjects.poll(10, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    Log.e(ManagedObjectBroadcaster.class.getSimpleName(), e);
                }
                if (object == null) {
                    synchronized (ManagedObjectBroadcaster.this) {
                        // The check is made under the same monitor as asyncBroadcastObjectChange,
                        // so an object added after the poll timed out is drained instead of
                        // stranded.
                        if (!pendingObjects.isEmpty()) {
                            continue;
                        }
                        Log.i("processIncomingMessageTask stopped");
                        broadcastFuture = null;
                        return;
                    }
                }
                // A listener exception ends run without clearing broadcastFuture; the future then
                // reports done, which the next asyncBroadcastObjectChange treats as not running.
                notifyObjectChanged(object);
            }
        }
    };

    private static void notifyObjectChanged(@Nonnull ManagedObject managedObject) {
        managedObject.getTable().notifyAllManagedObjectListener(managedObject);
    }

    public void asyncBroadcastObjectChange(ManagedObject managedObject) {
        synchronized (this) {
            pendingObjects.add(managedObject);

            // A done future, such as one from a task that ended by an exception, counts as not
            // running and is replaced.
            if (broadcastFuture == null || broadcastFuture.isDone()) {
                //start to process the task
                broadcastFuture = ElvavoServiceExecutor.submitToBackgroundThread(broadcastTask);
            }
        }
    }

}
