/*
 * Carries the outcome of a successful multi-device verification: the device code, token, country
 * code, identifier and a verified time, all fixed at construction since no setters exist.
 */
package com.m800.verification;

public class M800MultiDeviceVerifiedResult {

    private MultiDeviceCode code;
    private String token;
    private String countryCode;
    private String identifier;
    private long verifiedTime;

    /**
     * Arguments are stored as given with no null checks, so any of the reference fields may come
     * back null from the getters.
     */
    public M800MultiDeviceVerifiedResult(MultiDeviceCode code,
                                         String token,
                                         String countryCode,
                                         String identifier,
                                         long verifiedTime) {
        this.code = code;
        this.token = token;
        this.countryCode = countryCode;
        this.identifier = identifier;
        this.verifiedTime = verifiedTime;
    }

    public MultiDeviceCode getCode() {
        return code;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getToken() {
        return token;
    }

    public long getVerifiedTime() {
        return verifiedTime;
    }
}
