/*
 * Immutable pair of a QR code string and a verification code, both final and returned unchanged by
 * the getters.
 */
package com.m800.verification;

public class MultiDeviceCode {

    private final String qrCode;

    private final String verificationCode;

    public MultiDeviceCode(String qrCode, String verificationCode) {
        this.qrCode = qrCode;
        this.verificationCode = verificationCode;
    }

    public String getQrCode() {
        return qrCode;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

}
