package com.m800.sdk.call;

/**
 * The state listener of call engine. Add the listener via {@link M800CallSessionManager#addEngineStateListener(M800CallEngineStateListener)}
 */
public interface M800CallEngineStateListener {
    /**
     * Called when the engine state changed
     *
     * @param state The engine state after change
     */
    void onEngineStateChanged(M800CallEngineState state);
}
