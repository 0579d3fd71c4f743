/*
 * Maps each SDK-facing status constant one-to-one onto a status value of the JNI-layer
 * MSMEStatusCode type, so callers work with a Java enum while getRawCode exposes the underlying
 * integer. The constants fall into a general OK value, an engine group, a call group and an M5T
 * group, and each group is bounded by a Base and a Last entry. Conversion runs one way only:
 * nothing here turns a raw number back into an M800Code.
 */
package com.m800.msme.api;

import com.m800.msme.jni.MSMEStatusCode;

/**
 * M800 SDK status code
 */
public enum M800Code {

    M800OK(MSMEStatusCode.MSMEOK),

    // Engine specific status code
    M800EngineCodeBase(MSMEStatusCode.MSMEEngineCodeBase),
    M800EngineNotReady(MSMEStatusCode.MSMEEngineNotReady),
    M800EngineFailToRegister(MSMEStatusCode.MSMEEngineFailToRegister),
    M800EngineFailToConfigurate(MSMEStatusCode.MSMEEngineFailToConfigurate),
    M800EngineCodeLast(MSMEStatusCode.MSMEEngineCodeLast),

    // Call specific status code
    M800CallCodeBase(MSMEStatusCode.MSMECallCodeBase),
    M800CallEndedCauseRecipientNotValid(MSMEStatusCode.MSMECallEndedCauseRecipientNotValid),
    M800CallEndedCauseEngineNotInitialized(MSMEStatusCode.MSMECallEndedCauseEngineNotInitialized),
    M800CallEndedCauseEngineNotReady(MSMEStatusCode.MSMECallEndedCauseEngineNotReady),
    M800CallEndedCauseEngineNotRegistered(MSMEStatusCode.MSMECallEndedCauseEngineNotRegistered),
    M800CallEndedCauseConfigurationNotSupport(MSMEStatusCode.MSMECallEndedCauseConfigurationNotSupport),
    M800CallEndedCauseFailedToRegister(MSMEStatusCode.MSMECallEndedCauseFailedToRegister),
    M800CallEndedCauseBusy(MSMEStatusCode.MSMECallEndedCauseBusy),
    M800CallEndedCauseMissed(MSMEStatusCode.MSMECallEndedCauseMissed),
    M800CallEndedCauseNoNetwork(MSMEStatusCode.MSMECallEndedCauseNoNetwork),
    M800CallEndedCausePoorNetwork(MSMEStatusCode.MSMECallEndedCausePoorNetwork),
    M800CallEndedCauseNetworkChangedToCellular(MSMEStatusCode.MSMECallEndedCauseNetworkChangedToCellular),
    M800CallEndedCauseNetworkChangedToWiFi(MSMEStatusCode.MSMECallEndedCauseNetworkChangedToWiFi),
    M800CallEndedCauseNetworkChangedToUnknown(MSMEStatusCode.MSMECallEndedCauseNetworkChangedToUnknown),
    M800CallEndedCauseTimeout(MSMEStatusCode.MSMECallEndedCauseTimeout),
    M800CallEndedCauseNotAnswered(MSMEStatusCode.MSMECallEndedCauseNotAnswered),
    M800CallEndedCauseCancelled(MSMEStatusCode.MSMECallEndedCauseCancelled),
    M800CallEndedCauseDenied(MSMEStatusCode.MSMECallEndedCauseDenied),
    M800CallEndedCauseHungup(MSMEStatusCode.MSMECallEndedCauseHungup),
    M800CallEndedCauseNetworkChanged(MSMEStatusCode.MSMECallEndedCauseNetworkChanged),
    M800CallEndedCauseError(MSMEStatusCode.MSMECallEndedCauseError),
    M800CallCodeLast(MSMEStatusCode.MSMECallCodeLast),

    // M5T specific status code
    M800_M5T_ENGINE_BASE(MSMEStatusCode.MSME_M5T_ENGINE_BASE),
    M800_M5T_ENGINE_LAST(MSMEStatusCode.MSME_M5T_ENGINE_LAST);

    /**
     * The wrapped JNI-layer status, set once in the constructor, so each constant always reports
     * the same raw code.
     */
    private final MSMEStatusCode statusCode;

    private M800Code(MSMEStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Get the raw error code.
     */
    public int getRawCode() {
        // Delegates to the wrapped status's swigValue rather than using ordinal(). A constant's
        // declaration position here says nothing about its raw number, so compare against engine
        // codes only through this method.
        return statusCode.swigValue();
    }
}
