/*
 * Sends AbstractLogger output to Android Logcat, mapping each level to the matching Log call and
 * prefixing every message with a fixed SDK tag text.
 */
package com.m800.verification.internal.util;

import android.util.Log;

public class LogcatLogger extends AbstractLogger {
    public LogcatLogger() {
        super();
    }

    public LogcatLogger(int logLevel) {
        super(logLevel);
    }

    @Override
    protected void printInfo(String tag, String msg) {
        Log.i(tag, "[VerificationSDK] " + msg);
    }


    @Override
    protected void printErrorWithException(String tag, String msg, Exception e) {
        // Passes the exception so Logcat prints its stack trace after the message.
        Log.e(tag, "[VerificationSDK] " + msg, e);
    }

    @Override
    protected void printDebug(String tag, String msg) {
        Log.d(tag, "[VerificationSDK] " + msg);
    }

    @Override
    protected void printWarn(String tag, String msg) {
        Log.w(tag, "[VerificationSDK] " + msg);
    }

    @Override
    protected void printError(String tag, String msg) {
        Log.e(tag, "[VerificationSDK] " + msg);
    }



}
