package com.m800.verification.internal.util;

/**
 * Provides a device ID.
 */
public interface DeviceIdProvider {

    /**
     * May return an empty string or null when no usable ID is found, as DeviceIdResolver does.
     */
    String getDeviceId();
}
