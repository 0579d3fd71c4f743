/*
 * Adapts the Logger interface to Log. Plain messages go out at debug level and messages with
 * exceptions at error level. logException uses the exception's own message as the text.
 */
package com.elvavo.utils;

import com.elvavo.Log;

public class ElvavoLogger implements Logger {

    @Override
    public void logMessage(String tag, String msg) {
        Log.debug(tag, msg);
    }

    @Override
    public void logMessageWithException(String tag, String msg, Exception e) {
        Log.error(tag, msg, e);
    }

    @Override
    public void logException(String tag, Exception e) {
        logMessageWithException(tag, e.getMessage(), e);
    }
}
