/*
 * HttpRequestException subtype with no extra state; NetworkErrorHandler reports it as code 404.
 */
package com.m800.verification.internal.exception;

public class NotFoundException extends HttpRequestException {

    private static final long serialVersionUID = -6829964321969256384L;

}
