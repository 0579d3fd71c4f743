/*
 * Adds a request body string to the base request; it stays null until setBody is called.
 */
package com.m800.verification.internal.network;

public class PostRequest extends BaseRequest {

    private String body;

    public PostRequest(String url) {
        super(url);
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
