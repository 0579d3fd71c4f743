/*
 * Stores the session state manager, executor and logger passed in, exposing them as protected
 * fields to the media controllers that extend it.
 */
package com.m800.sdk.call.internal.media;

import com.m800.sdk.call.internal.CallSessionStateManager;
import com.m800.sdk.call.internal.logging.AbstractLogger;

import java.util.concurrent.Executor;

public abstract class BaseMediaController {

    protected CallSessionStateManager sessionStateManager;
    protected Executor executor;
    protected AbstractLogger logger;

    public BaseMediaController(CallSessionStateManager sessionStateManager, Executor executor, AbstractLogger logger){
        this.sessionStateManager = sessionStateManager;
        this.executor = executor;
        this.logger = logger;
    }
}
