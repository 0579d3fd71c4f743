/*
 * Gives out the call internals held by the session manager singleton, but only to callers holding
 * the conference access token; a null token throws at construction.
 */
package com.m800.sdk.call;

import com.m800.sdk.call.internal.M800SDKCallInternal;
import com.m800.sdk.conference.internal.ConferenceDependenciesProviderImpl;

public class M800SDKCallInternalAccessor {
    public M800SDKCallInternalAccessor(ConferenceDependenciesProviderImpl.M800SDKCallAccess access){
        if (access == null) throw new IllegalArgumentException("Only conference sdk can use this class");
    }

    public M800SDKCallInternal getInternal(){
        return M800CallSessionManager.getInstance().getInternal();
    }
}
