/*
 * Relays call-history updates sent through the app-local broadcast channel to listeners. The
 * constructor registers the receiver for the call-history action. On each matching intent, the
 * receiver reads the serialized CallHistory extra and passes it to every listener in the set.
 */
package com.m800.sdk.call.internal.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.m800.sdk.call.IM800CallHistoryManager;
import com.m800.sdk.call.OnCallHistoryUpdatedListener;
import com.m800.sdk.call.internal.database.DaoProvider;
import com.m800.sdk.call.internal.database.converter.CallResultConverter;
import com.m800.sdk.call.internal.database.model.CallHistory;

import java.util.HashSet;
import java.util.Set;

public class CallHistoryManagerImpl implements IM800CallHistoryManager {
    private DaoProvider database;
    private CallResultConverter store = new CallResultConverter();
    private Set<OnCallHistoryUpdatedListener> listeners = new HashSet<>();

    public CallHistoryManagerImpl(Context context, DaoProvider database) {
        this.database = database;
        // The receiver field initializer runs before this constructor body, so the object
        // registered here is already built.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("com.m800.sdk.call.call_history_updated"));
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.m800.sdk.call.call_history_updated")) {
                // A missing extra yields null, and the null check below then skips delivery to the
                // listeners.
                CallHistory recentCallHistory = (CallHistory) intent.getSerializableExtra("extra.call.history");
                if (recentCallHistory != null) {
                    for (OnCallHistoryUpdatedListener listener : listeners) {
                        listener.onCallHistoryUpdated(recentCallHistory);
                    }
                }
            }
        }
    };
}
