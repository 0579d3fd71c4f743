/*
 * Callback pair reporting whether loading PhoneNumberInfo failed, with code and message, or
 * succeeded.
 */
package com.m800.verification.internal.callback;

import com.m800.verification.PhoneNumberInfo;

public interface PhoneNumberInfoListener {
    void onLoadPhoneNumberInfoFailed(int errorCode, String errorMessage);
    void onLoadPhoneNumberInfoSuccess(PhoneNumberInfo info);
}
