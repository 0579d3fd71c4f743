package com.m800.sdk.call;

/**
 * The state of call engine
 */
public enum M800CallEngineState {
    /**
     * The call engine is starting
     */
    STARTING,
    /**
     * The call engine is started
     */
    STARTED,
    /**
     * The call engine is stopped
     */
    STOPPED,
}
