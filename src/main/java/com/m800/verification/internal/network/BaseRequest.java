/*
 * Holds a request URL fixed at construction and a mutable header map that subclasses and callers
 * fill in; callers read headers only through a read-only view.
 */
package com.m800.verification.internal.network;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseRequest {

    private String url;
    private Map<String, String> headers;


    public BaseRequest(String url) {
        this.headers = new HashMap<>();
        this.url = url;
    }


    public String getUrl() {
        return url;
    }


    public void addHeader(String name, String value) {
        headers.put(name, value);
    }


    public Map<String, String> getHeaders() {
        return Collections.unmodifiableMap(headers);
    }

}
