/*
 * Raises the calling thread to Android's urgent-audio scheduling priority.
 */
package com.m800.sdk.conference.internal.util;

public class AndroidThreadPriority implements ThreadPriority {
    @Override
    public void setHighPriority() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    }
}
