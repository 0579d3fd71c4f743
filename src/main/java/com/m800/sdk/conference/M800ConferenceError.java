/*
 * Pairs a numeric error code with a message given either as literal text or as an Android string
 * resource ID.
 */
package com.m800.sdk.conference;

import android.content.res.Resources;

public class M800ConferenceError {

    /**
     * Code 0 with a literal empty message, so getMessage never consults resources for it.
     */
    public static final M800ConferenceError NONE = new M800ConferenceError(0, "");

    private int errorCode;

    private int messageResId;

    private String message;

    public M800ConferenceError(int errorCode, int messageResId) {
        this.errorCode = errorCode;
        this.messageResId = messageResId;
    }

    public M800ConferenceError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage(Resources resources) {
        // A literal message wins; the resource ID is used only when no text was given and
        // resources are passed, otherwise the result can be null.
        if (message == null && resources != null) {
            return resources.getString(messageResId);
        }
        else {
            return message;
        }
    }

    public String getFormattedMessage(Resources resources) {
        return "[ErrorCode: " + errorCode + "] " + getMessage(resources);
    }
}
