/*
 * Callback contract for a device-code flow: generation, expiry, success with token, country code
 * and identifier, plus inherited error reporting.
 */
package com.m800.verification.internal.callback;

import com.m800.verification.MultiDeviceCode;

public interface DeviceCodeListener extends ErrorListener {
    boolean onDeviceCodeExpired(MultiDeviceCode multiDeviceCode);
    void onSuccess(MultiDeviceCode multiDeviceCode, String token, String countryCode, String identifier);
    void onDeviceCodeGenerated(MultiDeviceCode multiDeviceCode);
}
