/*
 * Adds code-entry events to the type listener: the expected code length, and a code that was
 * checked as incorrect.
 */
package com.m800.verification.internal.callback;

public interface VerificationCodeListener extends VerificationTypeListener {
    void onWaitingToReceiveCode(int codeLength);
    void onCodeCheckedIncorrect(String verificationCode);
}
