/*
 * Callbacks for one group room, invoked by M800MultiUserChatRoomManagerImpl when the database
 * reports a change for the room id the listener was added with.
 */
package com.m800.sdk.chat.muc;

import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.DBChatParticipant;

import java.util.Date;

/**
 * Changes of one group chat room, registered with IM800MultiUserChatRoomManager.addRoomListener.
 * Every callback does nothing unless overridden, so listeners implement only those they need.
 */
public interface IM800MultiUserChatRoomListener {

    default void onChatRoomCreated(String roomId, ElvavoChatType type) {
    }

    /**
     * Called both when the current user leaves and when the room is left, in each case with type
     * GROUP; deleting a room calls nothing.
     */
    default void onChatRoomRemoved(String roomId, ElvavoChatType type) {
    }

    default void onLastUpdateTimeChanged(String roomId, ElvavoChatType type, Date lastUpdateTime) {
    }

    default void onUnreadCountChanged(String roomId, ElvavoChatType type, int count) {
    }

    /**
     * Receives both renames and subject changes, in each case with the new text.
     */
    default void groupNameChanged(String roomId, String name) {
    }

    default void groupImageChanged(String roomId) {
    }

    default void groupThemeChanged(String roomId, String theme) {
    }

    /**
     * Also called when a leave event arrives for a participant who is still active.
     */
    default void onRoleChanged(String roomId, DBChatParticipant participant) {
    }

    /**
     * Receives every room property other than theme and group image.
     */
    default void onCustomAttributeChanged(String roomId, String customAttribute, String value) {
    }

    default void onMemberJoined(String roomId, ElvavoChatType type, DBChatParticipant participant) {
    }

    default void onMemberLeft(String roomId, ElvavoChatType type, DBChatParticipant participant) {
    }
}
