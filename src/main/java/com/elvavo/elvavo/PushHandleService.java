/*
 * Runs push payloads from enqueuePushWork as background work and hands them to the M800 SDK, but
 * only once a user is stored as signed up. Each job logs the extras, passes them to the SDK's
 * notification handler, then makes sure a connection is open. If the SDK has a mass-market
 * connection object it is reconnected when down; otherwise the SDK itself connects, but only if it
 * reports a signed-up user.
 */
package com.elvavo.elvavo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.m800.sdk.common.M800ManagementImpl;
import com.elvavo.Log;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.ElvavoDatabase;

/**
 * Handles push messages in the background
 */
public class PushHandleService extends JobIntentService {
    private final static String TAG = "PushHandleService";

    /**
     * JobIntentService expects the same job id for every enqueue to this class, so 1000 must stay
     * fixed.
     */
    public static void enqueuePushWork(Context context, Intent intent) {
        enqueueWork(context, PushHandleService.class, 1000, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
    }
    @Override
    protected void onHandleWork(Intent intent) {
        Log.d(TAG, "onHandleWork " + intent);
        Bundle data = intent.getExtras();
        logBundle(data);

        //Only handle push after user signup
        if (TextUtils.isEmpty(ElvavoDatabase.User.getCurrentUser())) {
            Log.e(TAG, "User is not signed up, ignore push message.");
            return;
        }

        M800ManagementImpl m800Management = M800ManagementImpl.getInstance();
        // The payload is handed over before any connect call, so the SDK already has it when the
        // connection comes up.
        m800Management.handleNotification(data);

        IElvavoConnect elvavoConnect = m800Management.getMassMarket();
        if (elvavoConnect != null) {
            if (!elvavoConnect.isConnected()) {
                elvavoConnect.connect();
            }
        } else if (m800Management.hasUserSignedUp()) {
            m800Management.connect();
        }
    }

    private void logBundle(Bundle bundle) {
        Log.d(TAG, "bundle size " + bundle.size());
        for (String key : bundle.keySet()) {
            Log.d(TAG, "key is " + key + " and value is " + bundle.get(key));
        }
    }
}
