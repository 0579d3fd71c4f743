/*
 * Stores each chat room's pin time in PrefStore under a per-room key. A room counts as pinned
 * whenever the stored value is anything other than -1, so pinning with timestamp -1 reads as
 * unpinned.
 */
package com.elvavo.elvavo.utils;

public class ChatRoomPinManager {
    public static void pin(String roomId, long timeStamp) {
        String key = "com.elvavo.chat.room.pinned.timestamp." + roomId;
        PrefStore.putLong(key, timeStamp);
    }

    public static void unpin(String roomId) {
        String key = "com.elvavo.chat.room.pinned.timestamp." + roomId;
        PrefStore.remove(key);
    }

    public static boolean isPinned(String roomId) {
        String key = "com.elvavo.chat.room.pinned.timestamp." + roomId;
        return PrefStore.getLong(key, -1L) != -1L;
    }

    public static long getPinnedTimestamp(String roomId) {
        String key = "com.elvavo.chat.room.pinned.timestamp." + roomId;
        return PrefStore.getLong(key, -1L);
    }
}
