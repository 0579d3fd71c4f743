/*
 * Abstraction for raising the current thread's priority, implemented by AndroidThreadPriority.
 */
package com.m800.sdk.conference.internal.util;

public interface ThreadPriority {
    void setHighPriority();
}
