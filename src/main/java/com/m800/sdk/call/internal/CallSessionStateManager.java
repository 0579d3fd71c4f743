/*
 * Two state queries, isActive and isReady, extended by CallEngineUser.
 */
package com.m800.sdk.call.internal;

public interface CallSessionStateManager {
    boolean isActive();
    boolean isReady();
}
