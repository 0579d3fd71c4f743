package com.m800.phoneverification.api;

import android.content.Context;

/**
 * Abstract, so every subclass must implement all four callbacks.
 */
public abstract class M800VerificationProgressCallback {
    /**
     * The record carries the outcome, timing, error and request ID.
     */
    public abstract void onVerificationFinished(M800VerificationRecord record);
    public abstract Context getContextToMakeMOCall();

    /**
     * Start waiting verification code.
     *
     * @param M800FlowMode flow mode of the verification
     * @param destination destination of the verification
     * @param codeLength length of the verification code
     */
    public abstract void startWaitingVerificationCode(M800FlowMode M800FlowMode, String destination, int codeLength);

    /**
     * An SMS received
     *
     * @param code received code
     */
    public abstract void onSMSReceived(String code);
}
