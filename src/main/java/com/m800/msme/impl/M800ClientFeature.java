/*
 * Answers platform queries from the native engine: the current IP address, a numeric network state
 * and a numeric foreground/background state. It is a lazily created singleton. It reads network
 * data from M800NetWorkManager and app state from the Android ActivityManager, using the context
 * held by M800ClientImpl.
 */
package com.m800.msme.impl;

import android.app.ActivityManager;
import android.content.Context;

import com.m800.msme.api.Log;
import com.m800.msme.jni.MSMEClientFeature;

import java.util.List;

public class M800ClientFeature extends MSMEClientFeature {

    private static M800ClientFeature _instance = null;
    /**
     * synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized M800ClientFeature getInstance() {
        if (null == _instance) {
            _instance = new M800ClientFeature();
        }
        return _instance;
    }

    @Override
    public String getIPAddress() {
        String currentIP = M800NetWorkManager.getCurrentIpAddress();
        Log.d("M800ClientFeature", "getIPAddress - currentIP:"+currentIP);
        return currentIP;
    }

    @Override
    public int getNetworkState() {
        // Wi-Fi and Ethernet report 1, mobile reports 2, and airplane mode and no network report
        // 0. Any other state keeps -1.
        int retState = -1;
        M800NetWorkManager.NetworkState networkState = M800NetWorkManager.getCurrentNetworkState();
        Log.d("M800ClientFeature", "getIPAddress - NetworkState:"+networkState);
        switch (networkState) {
            case Wifi:
                retState = 1;
                break;
            case Ethernet:
                retState = 1;
                break;
            case Mobile:
                retState = 2;
                break;
            case AirplaneMode:
                retState = 0;
                break;
            case None:
                retState = 0;
                break;
            default:
                break;
        }
        Log.d("M800ClientFeature", "getIPAddress - getNetworkState - Exit:"+retState);
        return retState;
    }

    @Override
    public int getAppState() {
        boolean result = isAppOnForeground();
        // Foreground reports 0 and background reports 2; this method never returns 1.
        int i = result ? 0 : 2;
        if (result) {
            Log.d("M800ClientFeature", "getAppState - Application state: Foreground");
        } else {
            Log.d("M800ClientFeature", "getAppState - Application state: Background");
        }
        return i;
    }

    protected boolean isAppOnForeground() {
        boolean result = false;
        M800ClientImpl impl = M800ClientImpl.getInstance();
        Context context = impl.getContext();
        // Without a context the app counts as background, so getAppState returns 2.
        if (null == context) {
            Log.e("M800ClientFeature", "isAppOnForeground - No Context set to the MSME");
            return result;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        String packageName = context.getPackageName();
        // A null process list also counts as background.
        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo process : appProcesses) {
                // Matches the process named after the package, ignoring case. Because of the break
                // below, only the first match is examined.
                if (process.processName.equalsIgnoreCase(packageName)) {
                    switch (process.importance) {
                        // Only foreground and visible importance count as foreground; every other
                        // level counts as background.
                        case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                        case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
                            result = true;
                            break;
                        default:
                            result = false;
                            break;
                    }
                    break;
                }
            }
        } else {
            Log.d("M800ClientFeature", "App "+packageName+" NOT running");
        }
        return result;
    }
}
