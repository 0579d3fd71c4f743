package com.m800.sdk;

/**
 * Representation of the Room Interface
 * A room represent a chat session that could be one-to-one or group chat
 */

public interface IM800Room {
    /**
     * No parsing helper, so valueOf throws on unknown names.
     */
    public static enum RoomType {
        NATIVE,
        SYSTEM_TEAM, SYSTEM_ASSISTANT,
        SMS,
        GROUP,
        INVALID
    }


}
