/*
 * Builds claim tasks for store transactions that are still in the Paid state, for the base
 * provider's resend load. One shared instance does the work. A static map of weak references,
 * keyed by transaction id, remembers the task made for each transaction. While that task is still
 * held elsewhere, later loads do not queue a second task for the same transaction.
 */
package com.elvavo.connect.task;

import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.store.ElvavoStoreClaimTransactionTask;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class ElvavoStoreTaskProvider extends ElvavoChannelTaskProvider {
    /**
     * Static, so it is shared by every load. An entry stays in the map after its task is
     * collected, and the next task made for that id replaces it.
     */
    private static final Map<String, WeakReference<Object>> pendingCache = new HashMap<String, WeakReference<Object>>();
    /**
     * Only transactions in this state are listed, so each one gets a claim task.
     */
    private static final DBStoreTransaction.TransactionState defaultState = DBStoreTransaction.TransactionState.Paid;

    private static ElvavoStoreTaskProvider instance = null;
    private ElvavoStoreTaskProvider() {};


    /**
     * Synchronized, so concurrent first calls still create just one instance.
     */
    public synchronized static ElvavoStoreTaskProvider getInstance() {
        if (instance == null) {
            instance = new ElvavoStoreTaskProvider();
        }

        return instance;
    }

    /**
     * Every transaction still in the default state gets a claim task, unless a task made earlier
     * for it is still alive.
     */
    @Override
    protected synchronized void doLoadResendTasks(Queue<ElvavoChannelTask> pendingTasks) {
        // Each load queries with a new ManagedObjectContext. A null list ends the load with
        // nothing queued.
        List<DBStoreTransaction> transactions = ManagedObjectFactory.StoreTransaction.listTransactionsByState(defaultState, null, new ManagedObjectContext());
        if (transactions == null) {
            return;
        }
        for (DBStoreTransaction transaction : transactions) {
            String transactionId = transaction.getTransactionId();
            WeakReference<Object> pending = pendingCache.get(transactionId);
            // A live reference means something still holds the task made earlier, so that
            // transaction is skipped. Once the task has been collected, get() returns null and a
            // new task is made.
            if (pending != null && pending.get() != null) {
                continue;
            }
            ElvavoStoreClaimTransactionTask task = new ElvavoStoreClaimTransactionTask(transaction);
            // The cache gets only a weak reference, so the cache alone does not keep the task
            // alive. The queue holds the task strongly.
            pendingCache.put(transactionId, new WeakReference<Object>(task));
            pendingTasks.add(task);
        }
    }
}
