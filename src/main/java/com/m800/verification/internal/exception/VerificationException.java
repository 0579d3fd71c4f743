/*
 * Checked exception pairing a numeric error code with an int message resource id, optionally
 * wrapping a cause; both values are fixed at construction and exposed by getters.
 */
package com.m800.verification.internal.exception;

public class VerificationException extends Exception {

    private int mErrorCode;
    private int mErrorMessageResource;

    public VerificationException(int errorCode, int errorMessageResource) {
        // Delegates with a null cause.
        this(errorCode, errorMessageResource, null);
    }

    public VerificationException(int errorCode, int errorMessageResource, Throwable throwable) {
        super(throwable);
        mErrorCode = errorCode;
        mErrorMessageResource = errorMessageResource;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public int getErrorMessageResource() {
        return mErrorMessageResource;
    }


}
