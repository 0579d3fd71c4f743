/*
 * Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no
 * registry here serves.
 * Why a player could not be initialized. The stand-in only knows that the YouTube service is
 * missing, which the user cannot fix from the app.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SERVICE_MISSING(false);

    private final boolean userRecoverable;

    YouTubeInitializationResult(boolean userRecoverable) {
        this.userRecoverable = userRecoverable;
    }

    public boolean isUserRecoverableError() {
        return userRecoverable;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("YouTube: " + name()).create();
    }
}
