/*
 * Stand-in for Answers (com.crashlytics.sdk.android:answers), which no registry here serves.
 * Events are not sent anywhere: each one is written to the Android log.
 */
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
    private static final String TAG = "Answers";
    private static volatile Answers instance;

    public Answers() {
        instance = this;
    }

    public static Answers getInstance() {
        Answers answers = instance;
        return answers != null ? answers : new Answers();
    }

    public void logSignUp(SignUpEvent event) {
        Log.i(TAG, "logSignUp " + event);
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, "logCustom " + event);
    }
}
