/*
 * Declares the chat-room operations used by conference code: room and participant lookups, a
 * participant count, a room's media flag, member invitation that may throw a conference exception,
 * and a call to register listeners.
 */
package com.m800.sdk.conference.internal.chatroom;

import com.m800.sdk.chat.muc.IM800MultiUserChatRoom;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.m800.sdk.conference.internal.M800ConferenceException;

import java.util.List;

public interface GroupChatRoomManager {

    List<IM800MultiUserChatRoom> getChatRooms();

    boolean hasChatRoom(String roomId);

    boolean isParticipantActive(String roomId, String participantId);

    List<IM800MultiUserChatRoomParticipant> getParticipants(String roomId);

    int getParticipantCount(String roomID);

    void registerListeners();

    boolean isMediaEnabled(String roomId);

    void inviteMembers(String roomId, String[] invitees) throws M800ConferenceException;
}
