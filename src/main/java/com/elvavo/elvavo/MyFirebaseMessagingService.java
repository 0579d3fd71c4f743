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
        Log.d(TAG, "onMessageReceived id: " + remoteMessage.getMessageId() + " priority: " + remoteMessage.getPriority() + "\ndata: " + remoteMessage.getData());
        // Hands the push to a background job so this callback returns quickly.
        PushHandleService.enqueuePushWork(this, remoteMessage.toIntent());
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken: " + token);
        super.onNewToken(token);
        // The token is stored with the app version, so a later sync finds it current, and then
        // uploaded.
        UploadPushTokenTask.saveFcmToken(this, token);
        UploadPushTokenTask.uploadPushToken(token, IM800Management.PushType.FCM);
    }
}
