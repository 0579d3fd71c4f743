/*
 * Base checked exception for the conference service layer, carrying an optional message or cause.
 * logError writes getMessage to the given Logger under the tag, and subclasses override it to log
 * more detail.
 */
package com.m800.sdk.conference.internal.service.error;

import com.m800.sdk.conference.internal.util.Logger;

public class MimsServiceException extends Exception {
    private static final long serialVersionUID = -4704925129195760661L;

    public MimsServiceException() {
    }

    public MimsServiceException(String details) {
        super(details);
    }

    public MimsServiceException(Throwable originalException) {
        super(originalException);
    }

    public void logError(Logger logger, String tag) {
        logger.logError(tag, getMessage());
    }
}
