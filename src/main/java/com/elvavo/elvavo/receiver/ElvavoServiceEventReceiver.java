/*
 * Forwards each broadcast it receives to ElvavoService in this app's own package. Boot completion,
 * connectivity change, and shutdown or reboot each add an "ORIGIN" extra naming the trigger; any
 * other action starts the service with no extra.
 */
package com.elvavo.elvavo.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.elvavo.Log;
import com.elvavo.service.ElvavoService;

/**
 * This class listens for intent passed from Android host. It also listen for the
 * BOOT_COMPLETE event and starts the ElvavoService class on boot complete.
 */
public class ElvavoServiceEventReceiver extends BroadcastReceiver {

    private final static String TAG = ElvavoServiceEventReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received action: " + intent.getAction());
        // The component is built from the receiver's own package name, so the start intent is
        // explicit and can only reach this app's service.
        ComponentName comp = new ComponentName(context.getPackageName(), ElvavoService.class.getName());
        Intent elvavoIntent = new Intent().setComponent(comp);

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            elvavoIntent.putExtra("ORIGIN", "BOOT_COMPLETED");
        }

        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            elvavoIntent.putExtra("ORIGIN", "CONNECTIVITY_CHANGED");
        }

        // Shutdown and reboot are folded into the same "ACTION_SHUTDOWN" origin value, so the
        // service cannot tell them apart.
        if (Intent.ACTION_SHUTDOWN.equals(intent.getAction()) || Intent.ACTION_REBOOT.equals(intent.getAction())) {
            elvavoIntent.putExtra("ORIGIN", "ACTION_SHUTDOWN");
        }

        // Runs for every action, matched or not.
        context.startService(elvavoIntent);

    }
}
