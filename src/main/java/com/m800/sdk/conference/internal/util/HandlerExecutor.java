/*
 * Adapts an Android Handler to Executor. Each command is posted to the handler's queue and runs
 * later on its looper's thread.
 */
package com.m800.sdk.conference.internal.util;

import android.os.Handler;

import java.util.concurrent.Executor;

public class HandlerExecutor implements Executor {
    private Handler handler;

    public HandlerExecutor(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}
