/*
 * Gives no-op or default bodies for every method of the four listener interfaces, so a subclass
 * overrides only the events it needs. The two onSuccess overloads are told apart by their
 * parameters: one reports a phone verification, the other a multi-device pairing.
 */
package com.m800.verification;

import com.m800.verification.internal.callback.DeviceCodeListener;
import com.m800.verification.internal.callback.PhoneNumberInfoListener;
import com.m800.verification.internal.callback.VerificationCodeListener;
import com.m800.verification.internal.callback.VerificationTypeListener;

/**
 * A receiver of various {@link M800VerificationManager} events.
 */
public abstract class M800VerificationManagerCallback implements VerificationCodeListener,
        PhoneNumberInfoListener, DeviceCodeListener, VerificationTypeListener {

    @Override
    public void onSuccess(M800VerificationType type, String requestId) {

    }

    @Override
    public void onError(M800VerificationType type, int errorCode, String message) {

    }

    @Override
    public void onDeviceCodeGenerated(MultiDeviceCode code) {

    }

    @Override
    public void onWaitingToReceiveCode(int codeLength) {

    }

    @Override
    public void onCodeCheckedIncorrect(String verificationCode) {

    }

    @Override
    public boolean onDeviceCodeExpired(MultiDeviceCode code) {
        return false;
    }

    @Override
    public void onSuccess(MultiDeviceCode code, String token, String countryCode,
                          String identifier) {

    }

    @Override
    public void onLoadPhoneNumberInfoSuccess(PhoneNumberInfo phoneNumberInfo) {
    }
    @Override
    public void onLoadPhoneNumberInfoFailed(int errorCode, String message) {
    }

    public void onNewDeviceValidated() {

    }

    public void onNewDeviceValidationFailure(int errorCode, String message) {

    }
}
