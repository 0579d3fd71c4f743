/*
 * Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), which no registry here
 * serves. Crash reporting is not sent anywhere: log lines go to the Android log.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
