/*
 * Executor that posts each command to a Handler on the main looper, so it runs later on the main
 * thread.
 */
package com.m800.verification.internal.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements Executor {

    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}
