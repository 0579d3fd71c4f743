package com.m800.verification.internal.callback;

import com.m800.verification.MultiDeviceCode;

/**
 * Errors for device-code flows arrive through the inherited onError.
 */
public interface DeviceCodeListener extends ErrorListener {
    boolean onDeviceCodeExpired(MultiDeviceCode multiDeviceCode);
    void onSuccess(MultiDeviceCode multiDeviceCode, String protocol, String hostIp, String sipEndpointUrl);
    void onDeviceCodeGenerated(MultiDeviceCode multiDeviceCode);
}
