/*
 * Classifies an exception into an error code and a message resource, calls the subclass's
 * reportError for recognised cases, and tells the caller whether it did. Unrecognised exceptions
 * and interrupted I/O produce no report and return false.
 */
package com.m800.verification.internal.util;

import com.m800.verification.R;
import com.m800.verification.internal.exception.ConnectionTimeoutException;
import com.m800.verification.internal.exception.HttpRequestException;
import com.m800.verification.internal.exception.NotFoundException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

public abstract class NetworkErrorHandler {

    public boolean handleException(Exception e) {
        int errorCode = 0;
        int errorMessageId = 0;
        boolean ret = false;
        // The checks go from subclass to superclass: SocketTimeoutException is an
        // InterruptedIOException, and it and ConnectException are both IOExceptions, so moving the
        // IOException test earlier would swallow their codes.
        if (e instanceof SocketTimeoutException) {
            /// service is too slow
            errorCode = 156;
            errorMessageId = R.string.connection_error;
            ret = true;
        } else if (e instanceof ConnectionTimeoutException) {
            // connection timed out
            errorCode = 301;
            errorMessageId = R.string.connection_error;
            ret = true;
        } else if (e instanceof InterruptedIOException) {
            // interrupted, ignore the error
        } else if (e instanceof ConnectException) {
            /// no network connection
            errorCode = 101;
            errorMessageId = R.string.no_network;
            ret = true;
        } else if (e instanceof IOException) {
            errorCode = 300;
            errorMessageId = R.string.connection_error;
            ret = true;
        } else if (e instanceof NotFoundException) {
            errorCode = 404;
            errorMessageId = R.string.connection_error;
            ret = true;
        } else if (e instanceof HttpRequestException) {
            errorCode = 150;
            errorMessageId = R.string.connection_error;
            ret = true;
        }

        // Codes stay 0 when no branch matched, but ret is then false, so reportError never
        // receives them.
        if (ret) {
            reportError(errorCode, errorMessageId);
        }

        return ret;
    }

    /**
     * Reports an error.
     *
     * @param errorCode      the error code.
     * @param errorMessageId the string resource id of the error message.
     */
    abstract public void reportError(int errorCode, int errorMessageId);

}
