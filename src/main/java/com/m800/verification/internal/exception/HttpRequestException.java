/*
 * Checked base exception for HTTP request failures, built empty, with a message or with a cause;
 * NetworkErrorHandler reports otherwise unmatched instances as code 150.
 */
package com.m800.verification.internal.exception;

public class HttpRequestException extends Exception {

    private static final long serialVersionUID = -3852225576472874831L;

    public HttpRequestException() {
        super();
    }

    public HttpRequestException(String detailMessage) {
        super(detailMessage);
    }

    public HttpRequestException(Throwable throwable) {
        super(throwable);
    }

}
