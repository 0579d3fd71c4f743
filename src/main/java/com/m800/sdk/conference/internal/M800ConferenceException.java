/*
 * Checked exception that carries an M800ConferenceError; the single-argument constructor sets no
 * message or cause.
 */
package com.m800.sdk.conference.internal;

import com.m800.sdk.conference.M800ConferenceError;

public class M800ConferenceException extends Exception {
    private static final long serialVersionUID = 5552955677076121223L;
    M800ConferenceError mM800ConferenceError;

    public M800ConferenceException(M800ConferenceError error) {
        mM800ConferenceError = error;
    }

    public M800ConferenceException(String detailMessage, Throwable throwable, M800ConferenceError error) {
        super(detailMessage, throwable);
        mM800ConferenceError = error;
    }

    public M800ConferenceError getM800ConferenceError() {
        return mM800ConferenceError;
    }
}
