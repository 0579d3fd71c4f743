/*
 * Error listener extended with a success callback carrying the verification type and a code
 * string.
 */
package com.m800.verification.internal.callback;

import com.m800.verification.M800VerificationType;

public interface VerificationTypeListener extends ErrorListener {
    void onSuccess(M800VerificationType verificationType, String jvtCode);
}
