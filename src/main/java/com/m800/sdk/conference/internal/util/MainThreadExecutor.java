/*
 * An Executor that runs every command on Android's main-thread looper.
 */
package com.m800.sdk.conference.internal.util;

import android.os.Handler;
import android.os.Looper;

public class MainThreadExecutor extends HandlerExecutor {
    public MainThreadExecutor() {
        super(new Handler(Looper.getMainLooper()));
    }
}
