/*
 * Declares a read of the maximum number of conference participants.
 */
package com.m800.sdk.conference.internal.database;

public interface DbConferenceSettingManager {

    public int getMaxParticipants();
}
