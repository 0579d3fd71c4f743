/*
 * Holds a latitude and longitude that are fixed when constructed and only read back through the
 * two getters; neither value is range-checked.
 */
package com.m800.sdk.chat;

/**
 * The geographic position attached to an outgoing message.
 */
public class M800MessageLocation {

    private final double latitude;
    private final double longitude;

    public M800MessageLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
