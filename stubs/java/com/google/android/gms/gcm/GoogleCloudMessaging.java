/*
 * Stand-in for Google Cloud Messaging (com.google.android.gms:play-services-gcm), which no
 * registry here serves. There is no GCM service to register with: register fails with
 * "SERVICE_NOT_AVAILABLE", which the caller handles as a failed registration.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
