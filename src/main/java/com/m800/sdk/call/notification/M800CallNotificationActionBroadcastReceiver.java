package com.m800.sdk.call.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.M800CallSessionManager;

/**
 * This broadcast receiver class receives the intents of call notification actions.
 */
public class M800CallNotificationActionBroadcastReceiver extends BroadcastReceiver{
    /**
     * Does nothing when there is no active call. A missing type reads as 0 and a missing action
     * reads as -1, and both end the call.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        int notificationType = intent.getIntExtra("notificationType", 0);
        IM800CallSession session = M800CallSessionManager.getInstance().getActiveCall();
        if (null != session){
            // Notification type 105 carries an action: 111 answers the call, any other ends it.
            if (notificationType == 105){
                int action = intent.getIntExtra("notificationAction", -1);
                if (action == 111){
                    session.answer();
                } else {
                    session.hangUp();
                }
            } else {
                session.hangUp();
            }
        }

    }

}
