package com.m800.sdk.chat.muc;

import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.DBChatParticipant;

import java.util.Date;

/**
 * Changes of one group chat room, registered with IM800MultiUserChatRoomManager.addRoomListener.
 */
public interface IM800MultiUserChatRoomListener {

    void onChatRoomCreated(String roomId, ElvavoChatType type);

    void onChatRoomRemoved(String roomId, ElvavoChatType type);

    void onLastUpdateTimeChanged(String roomId, ElvavoChatType type, Date lastUpdateTime);

    void onUnreadCountChanged(String roomId, ElvavoChatType type, int count);

    void groupNameChanged(String roomId, String name);

    void groupImageChanged(String roomId);

    void groupThemeChanged(String roomId, String theme);

    void onRoleChanged(String roomId, DBChatParticipant participant);

    void onCustomAttributeChanged(String roomId, String customAttribute, String value);

    void onMemberJoined(String roomId, ElvavoChatType type, DBChatParticipant participant);

    void onMemberLeft(String roomId, ElvavoChatType type, DBChatParticipant participant);
}
