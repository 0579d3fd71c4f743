/*
 * Pairs an HTTP status code and raw response text with an optional parsed object, which stays null
 * until setData is called after construction.
 */
package com.m800.verification.internal.network;

public class HttpResponse<ResponseObject> {
    private int statusCode;
    private String rawBody;
    private ResponseObject data;

    public HttpResponse(int statusCode, String rawBody) {
        this.statusCode = statusCode;
        this.rawBody = rawBody;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setData(ResponseObject data) {
        this.data = data;
    }


    public String getRawBody() {
        return rawBody;
    }

    public ResponseObject getData() {
        return data;
    }
}
