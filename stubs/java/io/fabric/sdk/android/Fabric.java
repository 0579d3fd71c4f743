/*
 * Stand-in for the Fabric SDK (io.fabric.sdk.android:fabric), which no registry here serves.
 * Starts the given kits; nothing is sent anywhere, the kits write to the Android log.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";
    private static volatile Fabric instance;

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            synchronized (Fabric.class) {
                if (instance == null) {
                    instance = new Fabric();
                }
            }
        }
        for (Kit kit : kits) {
            Log.i(TAG, "started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
        return instance;
    }
}
