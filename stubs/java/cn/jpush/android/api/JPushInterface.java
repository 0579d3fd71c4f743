/*
 * Stand-in for the JPush push SDK (cn.jiguang.sdk:jpush), which no registry here serves.
 * No push channel is opened: the device never registers, so the registration id stays empty,
 * which the callers read as "not registered yet".
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    private static final String TAG = "JPushInterface";

    public static void init(Context context) {
        Log.i(TAG, "init: no push service in this build, " + context.getPackageName() + " stays unregistered");
    }

    public static String getRegistrationID(Context context) {
        return "";
    }

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + context.getClass().getSimpleName());
    }
}
