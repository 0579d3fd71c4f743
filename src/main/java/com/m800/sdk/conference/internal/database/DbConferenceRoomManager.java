/*
 * Declares storage of a version number for each conference room id.
 */
package com.m800.sdk.conference.internal.database;

public interface DbConferenceRoomManager {
    public void createRoom(String roomId, int version);

    public void deleteRoom(String roomId);

    public int getRoomVersion(String roomId);
}
