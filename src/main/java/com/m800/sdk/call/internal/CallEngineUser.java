/*
 * Declares no members of its own; setEngineUser takes this type.
 */
package com.m800.sdk.call.internal;

public interface CallEngineUser extends CallSessionStateManager {
}
