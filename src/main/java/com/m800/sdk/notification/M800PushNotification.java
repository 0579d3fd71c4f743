/*
 * Mutable holder for a push notification's title, body and string key-value payload. Every field
 * starts null. The payload getter returns the stored map reference itself, so changes to it show
 * through.
 */
package com.m800.sdk.notification;

import java.util.Map;

public class M800PushNotification {
    private String title;
    private String body;
    private Map<String, String> payload;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Map<String, String> getPayload() {
        return payload;
    }

    public void setPayload(Map<String, String> payload) {
        this.payload = payload;
    }
}
