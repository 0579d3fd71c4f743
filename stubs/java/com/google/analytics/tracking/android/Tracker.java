/*
 * Stand-in for Google Analytics v3 for Android (com.google.analytics.tracking.android), which no
 * registry here serves.
 * Keeps the fields set on it and merges them into every hit it sends to GoogleAnalytics.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> fields = new HashMap<String, String>();
    private final GoogleAnalytics analytics;

    Tracker(String trackingId, GoogleAnalytics analytics) {
        this.analytics = analytics;
        fields.put("&tid", trackingId);
    }

    public synchronized void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit;
        synchronized (this) {
            hit = new HashMap<String, String>(fields);
        }
        hit.putAll(params);
        analytics.dispatch(hit);
    }
}
