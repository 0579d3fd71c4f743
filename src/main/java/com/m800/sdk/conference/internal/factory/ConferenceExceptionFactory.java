/*
 * Wraps conference errors in M800ConferenceException, pairing a reason and message code, a text
 * message, or a caught exception with an M800ConferenceError.
 */
package com.m800.sdk.conference.internal.factory;

import com.m800.sdk.conference.M800ConferenceError;
import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.event.ConferenceEvent;

/**
 * Factory to create common error
 */
public class ConferenceExceptionFactory {
    public M800ConferenceException createException(int reason, int message) {
        return new M800ConferenceException(new M800ConferenceError(reason, message));
    }

    public M800ConferenceException createExceptionWithMessage(String message) {
        // Text-only errors all use reason code 10 together with the given message.
        return new M800ConferenceException(new M800ConferenceError(10, message));
    }

    public M800ConferenceException createOldEventException(ConferenceEvent conferenceEvent) {
        return createExceptionWithMessage("old event:" + conferenceEvent.getClass().getSimpleName());
    }

    /**
     * Reuses the cause's message as the exception message, so a null cause would throw
     * NullPointerException here.
     */
    public M800ConferenceException createExceptionWithCause(int reason, int message, Exception cause) {
        return new M800ConferenceException(cause.getMessage(), cause, new M800ConferenceError(reason, message));
    }

    public M800ConferenceException createExceptionFromCause(Exception cause) {
        // Unlike the method above, no reason code is set: the error is M800ConferenceError.NONE.
        return new M800ConferenceException(cause.getMessage(), cause, M800ConferenceError.NONE);
    }
}
