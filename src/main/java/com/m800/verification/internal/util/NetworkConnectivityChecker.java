/*
 * Reports network availability to VerificationTask using the ConnectivityManager fetched once at
 * construction.
 */
package com.m800.verification.internal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.m800.verification.internal.VerificationTask;

public class NetworkConnectivityChecker implements VerificationTask.NetworkStatus {
    private ConnectivityManager connectivityManager;

    public NetworkConnectivityChecker(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public boolean isNetworkAvailable() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so both null and a
        // network that is not connected count as unavailable.
        return info != null && info.isConnected();
    }
}
