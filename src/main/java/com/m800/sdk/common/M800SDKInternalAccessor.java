/*
 * Hands out the internal SDK facade only to callers that hold a call manager access token.
 */
package com.m800.sdk.common;

import com.m800.sdk.call.internal.core.CallManagerImpl;

public class M800SDKInternalAccessor {

    public M800SDKInternal getSDKInternal(CallManagerImpl.InternalAccessToken internalAccessToken) {
        // Rejects a null token
        internalAccessToken.hashCode();
        return M800SDKInternal.getInstance();
    }
}
