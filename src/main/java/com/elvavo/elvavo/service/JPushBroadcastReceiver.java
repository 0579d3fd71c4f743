/*
 * Receives push broadcasts for the two push actions listed in onReceive. It flattens the JSON
 * string carried in the push extra into a Bundle of string values and enqueues that Bundle as work
 * on PushHandleService.
 */
package com.elvavo.elvavo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.elvavo.elvavo.PushHandleService;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushBroadcastReceiver extends BroadcastReceiver {
    private static final String logTag = JPushBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(logTag, "onReceive " + intent.toString());

        // Actions other than the two push actions are ignored.
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case "cn.jpush.android.intent.MESSAGE_RECEIVED":
                case "cn.jpush.android.intent.NOTIFICATION_RECEIVED":
                    forwardPushData(context, intent);
                    break;
            }
        }
    }

    private void forwardPushData(Context context, Intent intent) {
        final Bundle pushIntentBundle = intent.getExtras();
        for (String key : pushIntentBundle.keySet()) {
            Log.d(logTag, key + " = " + pushIntentBundle.get(key));
        }

        final String extraString = pushIntentBundle.getString("cn.jpush.android.EXTRA");
        final Bundle bundle = new Bundle();
        try {
            JSONObject json = new JSONObject(extraString);
            for (Iterator<String> iterator = json.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                // getString turns non-string values into text, so {"type":3} is stored as "3", and
                // nested objects are stored as their JSON text.
                bundle.putString(key, json.getString(key));
            }
        } catch (JSONException e) {
            Log.e(logTag, "generate data from json error", e);
            // Malformed JSON drops the push, and nothing is enqueued.
            return;
        }

        PushHandleService.enqueuePushWork(context, new Intent().putExtras(bundle));
    }
}
