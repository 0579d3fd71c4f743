/*
 * Declares the callbacks for chat room events, with rooms named by string id and often by
 * ElvavoChatType. They cover rooms being added, left, renamed, deleted or updated, participants
 * joining, leaving or changing role, unread count changes and named property changes.
 */
package com.elvavo.connect.object;

import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.DBChatParticipant;

import java.util.Date;

public interface IChatRoomListener {
    void onRoomAdded(String roomId, ElvavoChatType type);

    void onCurrentUserLeft(String roomId);

    void onRoomRenamed(String roomId, String newName);

    void onRoomSubjectChanged(String roomId, String newSubject);

    void onRoomDeleted(String roomId, ElvavoChatType type);

    void onRoomUpdated(String roomId, ElvavoChatType type, Date date);

    /**
     * Participant callbacks name the room as channelId and pass the DBChatParticipant row
     * involved.
     */
    void onParticipantAdded(String channelId, ElvavoChatType type,
                            DBChatParticipant participant);

    void onParticipantLeft(String channelId, ElvavoChatType type,
                              DBChatParticipant participant);

    void onParticipantRoleChanged(String channelId, DBChatParticipant participant);

    void onRoomLeft(String roomId);

    void onRoomUnreadChanged(String roomId, ElvavoChatType type, int unreadCount);

    void onRoomPropertyChanged(String roomId, String property, String value);
}
