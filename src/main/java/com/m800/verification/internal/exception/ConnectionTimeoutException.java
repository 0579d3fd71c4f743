/*
 * HttpRequestException subtype that only wraps a cause; NetworkErrorHandler maps it to error code
 * 301.
 */
package com.m800.verification.internal.exception;

public class ConnectionTimeoutException extends HttpRequestException {

    private static final long serialVersionUID = -3752571379640881845L;

    public ConnectionTimeoutException(Throwable throwable) {
        super(throwable);
    }

}
