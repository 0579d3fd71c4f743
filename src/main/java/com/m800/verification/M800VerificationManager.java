package com.m800.verification;

/**
 * A managed class for phone verification, multi-device pairing, and device switching.
 */
public interface M800VerificationManager {
    /**
     * Add callbacks for receiving a phone number verification event.
     * @param callback {@link M800VerificationManagerCallback} to receive events.
     */
    void addCallback(M800VerificationManagerCallback callback);

    /**
     * Remove a previously registered callback.
     * @param callback Previously registered {@link M800VerificationManagerCallback}
     */
    void removeCallback(M800VerificationManagerCallback callback);

    /**
     * Obtain current {@link M800VerificationType} of a submitting phone number.
     * @return A {@link M800VerificationType} currently in use, or null if no such result.
     */
    M800VerificationType getCurrentVerificationType();

    /**
     * Returns an M800PhoneVerifiedResult, which carries the verification type, the request id and
     * the time of verification. No timestamp unit is fixed by the result class itself.
     */
    M800PhoneVerifiedResult getLastPhoneVerifiedResult();

    /**
     * Returns an M800MultiDeviceVerifiedResult, which carries the code, the token, the country
     * code, the identifier and the verification time, matching the multi-device onSuccess callback
     * arguments.
     */
    M800MultiDeviceVerifiedResult getLastMultiDeviceVerifiedResult();

    /**
     * Set {@link M800VerificationConfiguration} for this verification manager.
     *
     * @param configuration Configuration generated with {@link M800VerificationConfiguration.Builder#build()}
     */
    void setConfiguration(M800VerificationConfiguration configuration);

    /**
     * Check if this client is configured.
     * @return true if it is configured. false, otherwise.
     */
    boolean isConfigured();

    /*
     * Phone Verification related APIs
     */

    /**
     * Check if any phone verification is undergoing.
     *
     * @return true if any phone verification in progress. false, otherwise.
     */
    boolean isPhoneVerificationInProgress();

    /**
     * Load possible phone number and its default {@link M800CountryCode}.
     */
    void loadPhoneNumberInfo();

    /**
     * Get a SIM card phone number information.
     *
     * @return A {@link PhoneNumberInfo} containing detected phone number or country code, or null.
     */
    PhoneNumberInfo getPhoneNumberInfo();

    /**
     * Send a request with Mobile-Originated call.
     *
     * @param cc A {@link M800CountryCode} you wish to use for submission
     * @param number A phone number you wish to use for verification.
     */
    void startMoVerification(M800CountryCode cc, String number);

    /**
     * Send a request with Mobile-Terminated call.
     *
     * @param cc A {@link M800CountryCode} you wish to use for submission
     * @param number A phone number you wish to use for verification.
     */
    void startMtVerification(M800CountryCode cc, String number);

    /**
     * Send a request with SMS selected.
     *
     * @param cc A {@link M800CountryCode} you wish to use for submission
     * @param number A phone number you wish to use for verification.
     */
    void startSmsVerification(M800CountryCode cc, String number);

    /**
     * Send a request with IVR selected.
     *
     * @param cc A {@link M800CountryCode} you wish to use for submission
     * @param number A phone number you wish to use for verification.
     */
    void startIvrVerification(M800CountryCode cc, String number);

    /**
     * Verify the phone verification code.
     *
     * @param code The code received with SMS or IVR verification way.
     */
    void verifySmsCode(String code);

    /**
     * Counterpart of verifySmsCode for a code delivered by IVR. Pass the code exactly as received,
     * without the country code or number used to start the request.
     */
    void verifyIvrCode(String code);

    /**
     * Request resending the code if verification is in progress.
     */
    void requestResendCode();

    /**
     * Abort any phone number verification in progress.
     */
    void abortPhoneVerification();

    /*
     * Multi-device related APIs
     */

    /**
     * Call this API to get/refresh QR code and verification code.
     */
    void startMultiDeviceCodeVerification();

    /**
     * Abort any multi-device verification in progress.
     */
    void abortMultiDeviceVerification();

    /**
     * The first two arguments correspond to the qrCode and verificationCode fields of
     * MultiDeviceCode. The access number is passed separately and is not part of that pair.
     */
    void validateDeviceCode(String qrCode, String verificationCode, String accessNumber);

    /*
     * Others
     */

    /**
     * Get SDK version.
     *
     * @return SDK version in plain format.
     */
    String getSDKVersion();
}
