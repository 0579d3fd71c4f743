/*
 * Answers engine queries about the device: the current IP address, a numeric network state derived
 * from NetworkUtils, and whether the app is in the foreground. The foreground check uses
 * ActivityManager with the Context of the default client. getInstance hands out one shared
 * instance.
 */
package com.m800.msme.audio;

import android.app.ActivityManager;
import android.content.Context;

import com.m800.msme.api.Log;
import com.m800.msme.jni.MSMEClientFeature;

import java.util.List;

public class ClientFeature extends MSMEClientFeature {

    private static final String TAG = "M800ClientFeature";

    private static ClientFeature instance;

    /**
     * Created on first request; the method is synchronized on the class, so concurrent first calls
     * still share one instance.
     */
    public synchronized static ClientFeature getInstance() {
        if (instance == null) {
            instance = new ClientFeature();
        }
        return instance;
    }

    @Override
    public String getIPAddress() {
        String currentIP = NetworkUtils.getCurrentIpAddress();
        Log.debug(TAG, "getIPAddress - currentIP:" + currentIP);
        return currentIP;
    }

    @Override
    public int getNetworkState() {
        NetworkUtils.NetworkType networkState = NetworkUtils.getNetworkState();
        Log.debug(TAG, "getIPAddress - NetworkState:" + networkState);

        // Wifi and Ethernet give 1, Mobile gives 2, AirplaneMode and None give 0, and any other
        // type gives -1. A null networkState throws NullPointerException at the switch.
        int state = 1;
        switch (networkState) {
            case Wifi: {
                state = 1;
                break;
            }
            case Mobile: {
                state = 2;
                break;
            }
            case Ethernet: {
                state = 1;
                break;
            }
            case AirplaneMode:
            case None: {
                state = 0;
                break;
            }
            default: {
                state = -1;
                break;
            }
        }
        Log.debug(TAG, "getIPAddress - getNetworkState - Exit:" + state);
        return state;
    }

    @Override
    public int getAppState() {
        // Returns 0 for foreground and 2 for background, and no other value; a missing Context
        // counts as background.
        if (isAppOnForeground()) {
            Log.debug(TAG, "getAppState - Application state: Foreground");
            return 0;
        } else {
            Log.debug(TAG, "getAppState - Application state: Background");
            return 2;
        }
    }

    protected boolean isAppOnForeground() {
        Context context = M800ClientImpl.createDefaultClient().getContext();
        if (context == null) {
            Log.error(TAG, "isAppOnForeground - No Context set to the MSME");
            return false;
        }

        final ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                activityManager.getRunningAppProcesses();

        final String packageName = context.getPackageName();
        if (appProcesses != null) {
            for (final ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // The first process whose name equals the package name, ignoring case, decides the
                // result: foreground or visible importance counts as foreground. If no process
                // matches, the method returns false.
                if (appProcess.processName.equalsIgnoreCase(packageName)) {
                    return appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            || appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
                }
            }
        } else {
            Log.debug(TAG, "App " + packageName + " NOT running");
        }
        return false;
    }
}
