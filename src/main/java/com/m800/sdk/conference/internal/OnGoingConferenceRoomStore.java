package com.m800.sdk.conference.internal;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Storage that is used to determine if a conference room is already an ongoing conference.
 */
public class OnGoingConferenceRoomStore {

    /**
     * Concurrent set: adding a room twice or removing an absent room has no effect, and reads need
     * no locking.
     */
    private final Set<String> conferenceRoomIds = new CopyOnWriteArraySet<>();

    public void addRoom(String roomId) {
        conferenceRoomIds.add(roomId);
    }

    public void removeRoom(String roomId) {
        conferenceRoomIds.remove(roomId);
    }

    public boolean isOngoing(String roomId) {
        return conferenceRoomIds.contains(roomId);
    }

    public void clearRooms() {
        conferenceRoomIds.clear();
    }

    public OnGoingConferenceRoomStore() {

    }
}
