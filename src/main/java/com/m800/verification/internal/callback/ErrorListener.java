/*
 * Single callback reporting a failure with verification type, numeric code and message.
 */
package com.m800.verification.internal.callback;

import com.m800.verification.M800VerificationType;

public interface ErrorListener {
    void onError(M800VerificationType verificationType, int errorCode, String errorMessage);
}
