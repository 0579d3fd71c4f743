/*
 * Classifies the device's current connectivity into the NetworkState enum using
 * ConnectivityManager. When no active network exists, it falls back to the system airplane-mode
 * setting. isNetworkConnected is a lighter yes/no check on the same active-network lookup.
 */
package com.elvavo.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.elvavo.Log;

public class ElvavoNetworkUtil {
    private static final String TAG = ElvavoNetworkUtil.class.getSimpleName();

    private static NetworkState networkState = NetworkState.None;

    public enum NetworkState {
        None,
        Wifi,
        Mobile,
        Bluetooth,
        Ethernet,
        Others,
        AirplaneMode;

        /**
         * A network that is present but not connected maps to None. WiMAX is grouped with Wifi,
         * and any type not listed maps to Others.
         */
        public static NetworkState fromNetworkInfo(NetworkInfo info) {
            if (!info.isConnected()) {
                return None;
            }

            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                    return Wifi;
                case ConnectivityManager.TYPE_MOBILE:
                    return Mobile;
                case ConnectivityManager.TYPE_BLUETOOTH:
                    return Bluetooth;
                case ConnectivityManager.TYPE_ETHERNET:
                    return Ethernet;
            }

            return Others;
        }
    }

    /**
     * Returns status of the device's network connectivity (Wifi, Mobile, Ethernet, None, etc)
     */
    public static NetworkState getNetworkState(Context context) {
        NetworkInfo networkInfo;
        // This local value is what gets returned, not the class-level field of the same name.
        NetworkState networkState = NetworkState.None;

        // A null context yields None after logging, without touching any system service.
        if (context == null) {
            Log.error(TAG, "isWifiConnected - No Context set to the MSME");
            return networkState;
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null) {
            networkState = NetworkState.fromNetworkInfo(networkInfo);
        } else {
            // No active network
            if (isAirplaneModeOn(context)) {
                networkState = NetworkState.AirplaneMode;
            }
        }

        return networkState;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Only checks that an active network record exists. Unlike getNetworkState, it does not
        // consult isConnected.
        if(networkInfo == null)
            return false;

        return true;
    }

    @SuppressLint("InlinedApi")
    private static boolean isAirplaneModeOn(Context context) {
        // A missing setting reads as 0, so it counts as airplane mode off.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }
}
