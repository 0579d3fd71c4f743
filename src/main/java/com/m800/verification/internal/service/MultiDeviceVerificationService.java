package com.m800.verification.internal.service;

import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.internal.HostSelector;
import com.m800.verification.internal.service.response.DeviceCodeGenerateResponse;
import com.m800.verification.internal.service.response.DeviceCodeValidateResponse;
import com.m800.verification.internal.service.response.DeviceCodeValidationStatusResponse;

/**
 * HTTP service for calling multi-device-related verification APIs.
 */
public interface MultiDeviceVerificationService {
    /**
     * Generate a device code.
     * @return Device code generation API response.
     */
    DeviceCodeGenerateResponse generateDeviceCode();

    /**
     * Verify a device code.
     * @param code Device code to be verified.
     * @param phoneNumber Phone number information for verifying.
     * @param countryCode Country code information for verifying.
     * @return Device code verification API response.
     */
    DeviceCodeValidateResponse verifyDeviceCode(String code, String phoneNumber, String countryCode);

    /**
     * Get device code status.
     * @param code Device code.
     * @return Device code status, or null if the device is scanning the generated QR-code.
     */
    DeviceCodeValidationStatusResponse getDeviceCodeStatus(String code);

    /**
     * Set verification product configuration.
     * @param configuration M800VerificationConfiguration object.
     */
    void setConfiguration(M800VerificationConfiguration configuration);

    /**
     * Set host information to be used by underlying service.
     * @param environment Host information.
     */
    void setEnvironment(HostSelector environment);
}
