/*
 * Collects the URL, method, timeouts and headers, then build opens an HttpURLConnection with them
 * and wraps it in ElvavoHttpUrlConnection. The setters return the builder for chaining and take
 * effect only when build is called.
 */
package com.elvavo.connect;

import com.elvavo.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ElvavoHttpUrlConnectionBuilder {
    private static final String TAG = ElvavoHttpUrlConnectionBuilder.class.getSimpleName();

    private URL url;
    private String method;

    /**
     * -1 means unset; build applies a timeout only when it is above 0, so 0 or a negative value
     * keeps the connection's default.
     */
    private int connectTimeout = -1;
    private int readTimeout = -1;

    /**
     * Keyed by name, so adding the same header twice keeps only the last value.
     */
    private Map<String, String> headers = new HashMap<>();

    public ElvavoHttpUrlConnectionBuilder(URL url, String method) {
        this.url = url;
        this.method = method;
    }

    public ElvavoHttpUrlConnection build() throws IOException {
        // Each build opens a new connection, so one builder can produce several independent
        // connections.
        HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
        httpConnection.setRequestMethod(method);

        Log.debug(TAG, "[" + method + "] " + url);

        httpConnection.setUseCaches(false);

        // setup the timeout, unit is millisecond.
        if (connectTimeout > 0) {
            httpConnection.setConnectTimeout(connectTimeout);
        }

        if (readTimeout > 0) {
            httpConnection.setReadTimeout(readTimeout);
        }

        // add data
        if ("POST".equalsIgnoreCase(method)) {
            // Output is enabled only for POST, matched ignoring case, so only POST connections are
            // opened for writing a body.
            httpConnection.setDoOutput(true);
        }

        httpConnection.setDoInput(true);

        // add Header information; values are not logged as they may carry credentials
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            httpConnection.setRequestProperty(entry.getKey(), entry.getValue());
            Log.debug(TAG, "[Header] " + entry.getKey());
        }

        return new ElvavoHttpUrlConnection(httpConnection);
    }

    public ElvavoHttpUrlConnectionBuilder setConnectTimeout(int timeout) {
        this.connectTimeout = timeout;
        return this;
    }

    public ElvavoHttpUrlConnectionBuilder setReadTimeout(int timeout) {
        this.readTimeout = timeout;
        return this;
    }

    public ElvavoHttpUrlConnectionBuilder addHeader(String name, String value) {
        this.headers.put(name, value);
        return this;
    }

    public ElvavoHttpUrlConnectionBuilder addHeaders(Map<String, String> headers) {
        this.headers.putAll(headers);
        return this;
    }
}
