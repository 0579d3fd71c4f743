/*
 * Keeps the server's push registration current for one of two push services, run as a Runnable.
 * When Google Play Services reports success, the FCM path compares the token in the system
 * database with the one kept in preferences, and uploads the stored token or a freshly fetched one
 * when they differ or either is empty. Otherwise, and also when fetching an FCM token throws an
 * IOException, the JPush registration ID is uploaded if it differs from the database copy. Every
 * upload goes through uploadPushToken, which does nothing until the M800 SDK has a configuration.
 */
package com.elvavo.elvavo.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.common.M800ManagementImpl;
import com.elvavo.Log;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.utils.PrefStore;

import java.io.IOException;

public class UploadPushTokenTask implements Runnable{
    private static final String logTag = UploadPushTokenTask.class.getSimpleName();

    /**
     * Held for the task's lifetime and used for the Play Services, package and JPush lookups.
     */
    private Context context;

    public UploadPushTokenTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        if (checkPlayServices()) {
            syncFcmToken(context);
        } else {
            syncJpushToken(context);
        }
    }

    private static void syncFcmToken(Context context) {
        Log.info(logTag, "update fcm token");
        String currentPushToken = ElvavoDatabase.System.fcmPushToken.getString();
        String storedToken = getStoredPushToken(context);
        // An empty stored token is passed on and makes uploadFcmToken fetch a new one; a non-empty
        // stored token that differs from the database copy is uploaded as it is.
        if (TextUtils.isEmpty(currentPushToken) || TextUtils.isEmpty(storedToken) || !storedToken.equals(currentPushToken)) {
            uploadFcmToken(context, storedToken);
        }
    }

    private static void syncJpushToken(Context context) {
        Log.info(logTag, "update jpush token");
        String currentToken = ElvavoDatabase.System.jpushToken.getString();
        String registrationId = JPushInterface.getRegistrationID(context);
        // An empty registration ID means JPush has not registered yet, so nothing is sent; an
        // unchanged ID is not sent again.
        if (!TextUtils.isEmpty(registrationId) && !registrationId.equals(currentToken)) {
            uploadPushToken(registrationId, IM800Management.PushType.JPUSH);
        }
    }

    private boolean checkPlayServices() {
        // Check device for Play Services APK.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            Log.info(logTag, "This device is not supported GooglePlayServices.");
            return false;
        }
        return true;
    }

    private static String getStoredPushToken(Context context) {
        String storedToken = PrefStore.getString("pushToken", null);
        int oldVersion = PrefStore.getInt("pushTokenVersion", 0);
        int newVersion = getAppVersionCode(context);
        // Tokens are tied to the version code they were saved under, so if a token was saved under
        // 41 and the app is now 42, null is returned and a new token is fetched.
        if (oldVersion != newVersion){
            Log.info(logTag, "App version changed: " + oldVersion + " to " + newVersion);
            return null;
        }
        return storedToken;
    }

    private static void uploadFcmToken(Context context, String pushToken) {
        //Fetch a new token if no push token is stored.
        Log.info(logTag, "updateAndUploadFCMToken, has token: " + !TextUtils.isEmpty(pushToken));
        if (TextUtils.isEmpty(pushToken))
        {
            try {
                pushToken = FirebaseInstanceId.getInstance().getToken(getSenderId(context), "FCM");
                // The fetched token is saved with the current version code before the emptiness
                // check below, so whatever getToken returned is what getStoredPushToken reads next
                // time.
                saveFcmToken(context, pushToken);
            } catch (IOException ie) {
                Log.d(logTag, "An Exception occur during initial the push token!", ie);
                // Without an FCM token the task falls back to JPush and returns, so no FCM upload
                // is tried.
                syncJpushToken(context);
                return;
            }
        }

        if (!TextUtils.isEmpty(pushToken)) {
            uploadPushToken(pushToken, IM800Management.PushType.FCM);
        }
    }

    public static void saveFcmToken(Context context, String token){
        PrefStore.putString("pushToken", token);
        PrefStore.putInt("pushTokenVersion", getAppVersionCode(context));
    }

    /**
     * Reads the sender ID from the "senderId" entry of the application's manifest meta-data; null
     * when the package lookup fails or there is no meta-data.
     */
    static String getSenderId(Context context){
        ApplicationInfo app = null;
        try {
            app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(logTag, "get application info error", e);
            return null;
        }
        Bundle bundle = app.metaData;

        if (bundle != null){
            return bundle.getString("senderId");
        }else {
            return null;
        }
    }

    /**
     * Returns 0 when the lookup fails, the same value getStoredPushToken uses as the default for a
     * missing saved version.
     */
    private static int getAppVersionCode(Context context){
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(logTag, "get package info error", e);
            return 0;
        }
    }

    public static void uploadPushToken(String pushToken, IM800Management.PushType pushType) {
        Log.info(logTag, "upload token type: " + pushType);
        // Without an M800 configuration the token is dropped rather than queued.
        if(M800ManagementImpl.getConfiguration() == null) {
            return;
        }
        M800ManagementImpl.getInstance().updatePushToken(pushToken, pushType, new IM800Management.M800ManagementCallback() {
            @Override
            public void complete(boolean success, M800Error error, Bundle information) {
                // The callback only logs the outcome; a failed update is neither retried nor
                // recorded.
                if (success)
                    Log.info(logTag, "update push token success");
                else {
                    Log.info(logTag, "update push token error: " + error.getCode() + " " + error.getMessage());
                }
            }
        });
    }

}
