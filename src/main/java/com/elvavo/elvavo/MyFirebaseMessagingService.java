package com.elvavo.elvavo;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.m800.sdk.IM800Management;
import com.elvavo.Log;
import com.elvavo.elvavo.push.UploadPushTokenTask;

/**
 * Process FCM push messages
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private final static String TAG = "MyFirebaseMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived id: " + remoteMessage.b() + " priority: " + remoteMessage.c() + "\ndata: " + remoteMessage.a());
        // Hands the push to a background job so this callback returns quickly.
        PushHandleService.enqueuePushWork(this, remoteMessage.e());
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken: " + token);
        super.onNewToken(token);
        // The same token is uploaded through both upload paths. Each call is separate, so both run
        // even if one fails.
        UploadPushTokenTask.upload(this, token);
        UploadPushTokenTask.upload(token, IM800Management.PushType.FCM);
    }
}
