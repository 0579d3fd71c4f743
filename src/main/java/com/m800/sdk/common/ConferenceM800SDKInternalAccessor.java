package com.m800.sdk.common;

import com.m800.sdk.conference.internal.ConferenceDependenciesProviderImpl;

public class ConferenceM800SDKInternalAccessor {

    /**
     * Callers must hold a ConferenceDependenciesProviderImpl.M800SDKAccess. Returns null if
     * M800SDKInternal.init has not run.
     */
    public static M800SDKInternal getInternal(ConferenceDependenciesProviderImpl.M800SDKAccess access) {
        // Rejects a null token
        access.hashCode();
        return M800SDKInternal.getInstance();
    }
}
