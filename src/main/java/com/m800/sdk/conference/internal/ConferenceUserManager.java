package com.m800.sdk.conference.internal;

/**
 * Both checks accept every number, null included.
 */
public class ConferenceUserManager {
    public boolean canJoin(String remoteNumber) {
        return true;
    }

    public boolean canLeave(String remoteNumber) {
        return true;
    }
}
