package com.elvavo.connect.task;

import com.elvavo.database.DBStoreTransaction;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ElvavoStoreTaskProvider extends ElvavoChannelTaskProvider {
    private static final Map<String, WeakReference<Object>> pendingCache = new HashMap<String, WeakReference<Object>>();
    private static final DBStoreTransaction.TransactionState defaultState = DBStoreTransaction.TransactionState.Paid;

    private static ElvavoStoreTaskProvider instance = null;
    private ElvavoStoreTaskProvider() {};


    /**
     * Lazy singleton. The static synchronized method stops two threads from each creating an
     * instance.
     */
    public synchronized static ElvavoStoreTaskProvider getInstance() {
        if (instance == null) {
            instance = new ElvavoStoreTaskProvider();
        }

        return instance;
    }
}
