package com.m800.sdk;

/**
 * Provide hooks to notify app's state change.
 */
public interface IM800LifeCycle {

    /**
     * Hook code which will be trigger when current app is transferring to background
     */
    void applicationDidEnterBackground();

    /**
     * Hook code which will be trigger when current app is transferring back to foreground
     */
    void applicationWillEnterForeground();
}
