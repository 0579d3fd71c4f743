/*
 * Sends profile queries through the given connection. A HIGH id is queried at once on the caller's
 * thread; NORMAL ids go into a static set shared by every instance, and one delayed main-thread
 * task per window drains the set and hands a single query to the background pool.
 */
package com.elvavo.utils;

import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.connect.IElvavoConnect;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Fetches the profiles of users from the server. A HIGH priority id is queried at once; NORMAL
 * ids are collected for a short while and queried together.
 */
public class UserProfileManager {

    private static final String TAG = "UserProfileManager";
    private static final long BATCH_DELAY_MILLIS = 1000;

    public enum Priority {
        HIGH,
        NORMAL
    }

    /**
     * LinkedHashSet drops duplicate ids and keeps arrival order, so adding a, b, a within one
     * window queries [a, b].
     */
    private static final Set<String> sPendingJids = new LinkedHashSet<>();
    /**
     * Guarded by sPendingJids; true while a flush is posted and not yet run, so only one flush is
     * pending at a time.
     */
    private static boolean sFlushScheduled;

    private final IElvavoConnect mConnect;

    public UserProfileManager(IElvavoConnect connect) {
        mConnect = connect;
    }

    public void addUserId(String jid, Priority priority) {
        if (TextUtils.isEmpty(jid) || mConnect == null) {
            return;
        }
        if (priority == Priority.HIGH) {
            int result = mConnect.queryUsers(new String[] {jid}, null);
            Log.d(TAG, "Query profile of " + jid + " result: " + result);
            return;
        }
        synchronized (sPendingJids) {
            sPendingJids.add(jid);
            if (sFlushScheduled) {
                return;
            }
            sFlushScheduled = true;
        }
        // The posted task uses the mConnect of the instance whose call scheduled it, even for ids
        // added through other instances.
        ElvavoServiceExecutor.postDelayed(new Runnable() {
            @Override
            public void run() {
                final String[] jids;
                synchronized (sPendingJids) {
                    // Copying and clearing under the lock means ids added after this point start a
                    // new batch and a new flush.
                    jids = sPendingJids.toArray(new String[sPendingJids.size()]);
                    sPendingJids.clear();
                    sFlushScheduled = false;
                }
                ElvavoServiceExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        int result = mConnect.queryUsers(jids, null);
                        Log.d(TAG, "Query profiles of " + jids.length + " users result: " + result);
                    }
                });
            }
        }, BATCH_DELAY_MILLIS);
    }
}
