/*
 * Runs each command later on the Android main thread by posting it to a Handler.
 */
package com.m800.sdk.call.internal.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements Executor {

    private Handler mainHandler;

    public MainThreadExecutor() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void execute(Runnable command) {
        // Even when called from the main thread, the command runs later, in posting order, not
        // inline.
        mainHandler.post(command);
    }
}
