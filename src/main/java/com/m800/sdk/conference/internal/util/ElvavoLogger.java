/*
 * Sends Logger calls to the com.elvavo Log class: info messages at debug level, and errors, with
 * or without an exception, at error level.
 */
package com.m800.sdk.conference.internal.util;

import com.elvavo.Log;

public class ElvavoLogger implements Logger {
    @Override
    public void logInfo(String tag, String message) {
        Log.debug(tag, message);
    }

    @Override
    public void logError(String tag, String message) {
        Log.error(tag, message);
    }

    @Override
    public void logWithException(String tag, String message, Exception e) {
        Log.error(tag, message, e);
    }

    @Override
    public void logException(String tag, Exception e) {
        // Uses the exception's own message as the log text.
        logWithException(tag, e.getMessage(), e);
    }
}
