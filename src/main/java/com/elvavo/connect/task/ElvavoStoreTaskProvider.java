/*
 * Refills the channel task queue with claim tasks for store transactions that are still in the
 * Paid state, through one lazily created shared instance. Each transaction id maps to a weakly
 * held claim task. A task still referenced elsewhere is reused, and one that has been garbage
 * collected is built again. The map is static, and the load method synchronizes on the single
 * instance.
 */
package com.elvavo.connect.task;

import android.support.annotation.NonNull;

import com.elvavo.Log;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.store.ElvavoStoreClaimTransactionTask;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class ElvavoStoreTaskProvider extends ElvavoChannelTaskProvider {
    /**
     * Weak references let a finished task be collected; the map itself keeps its entries.
     */
    private final static Map<String, WeakReference<ElvavoStoreClaimTransactionTask>> claimTasks = new HashMap<>();
    private final static DBStoreTransaction.TransactionState paidState = DBStoreTransaction.TransactionState.Paid;
    private static ElvavoStoreTaskProvider instance = null;

    private ElvavoStoreTaskProvider() {
    }

    @NonNull
    public static synchronized ElvavoStoreTaskProvider getInstance() {
        if (instance == null)
            instance = new ElvavoStoreTaskProvider();
        return instance;
    }

    @Override
    public synchronized void doLoadResendTasks(Queue<ElvavoChannelTask> pendingTasks) {
        //Get failed records from database
        Log.d("ElvavoStoreTaskProvider loadResendTasks");
        ManagedObjectContext moc = new ManagedObjectContext();
        int count = 0;
        for (DBStoreTransaction transaction : ManagedObjectFactory.StoreTransaction.getTransactions(paidState, false, moc)) {
            final String transactionId = transaction.getTransactionId();
            Log.d("Found failed transaction : " + transactionId);

            //If tasks was executed before, we just need to reschedule it.
            WeakReference<ElvavoStoreClaimTransactionTask> claimTaskRef = claimTasks.get(transactionId);
            ElvavoStoreClaimTransactionTask claimTask = claimTaskRef == null ? null : claimTaskRef.get();

            // Three cases: a live task already in the queue is skipped, a live task not in the
            // queue is added again as the same object, and a missing or collected task is rebuilt
            // and recorded before it is added.
            if (claimTask != null && pendingTasks.contains(claimTask)) {
                Log.d("Found failed transaction : " + transactionId + " was submitted before and waiting for execute");
                continue;
            } else if (claimTask == null) {
                //Construct and submit new task to queue
                claimTask = new ElvavoStoreClaimTransactionTask(transaction);
                claimTasks.put(transactionId, new WeakReference<>(claimTask));
            }

            pendingTasks.add(claimTask);
            // Counts only the tasks added to the queue in this pass, not the ones skipped.
            count++;
        }

        Log.d("ElvavoStoreTaskProvider loaded task : " + count);
    }
}
