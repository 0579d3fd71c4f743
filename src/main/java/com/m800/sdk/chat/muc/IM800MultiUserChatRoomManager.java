package com.m800.sdk.chat.muc;

import com.m800.sdk.chat.M800ChatRoomError;

import java.util.List;

/**
 * Group chat rooms of the signed-up user, read from the local database.
 */
public interface IM800MultiUserChatRoomManager {

    interface InviteMembersCallback {
        void onInviteSuccess(String roomId, String[] invitees);

        void onInviteFailure(String roomId, String[] invitees, M800ChatRoomError error, String exception);
    }

    /**
     * @return the group room, or null when there is no group room with this id.
     */
    IM800MultiUserChatRoom getChatRoom(String roomId);

    List<IM800MultiUserChatRoom> getChatRooms();

    /**
     * @return the active participants of the room, creator excluded.
     */
    List<IM800MultiUserChatRoomParticipant> getParticipants(String roomId);

    /**
     * @return the participant, or null when the room has no such participant.
     */
    IM800MultiUserChatRoomParticipant getParticipant(String participantId, String roomId);

    List<IM800MultiUserChatRoomParticipant> getAdmins(String roomId);

    List<IM800MultiUserChatRoomParticipant> getMembers(String roomId);

    void inviteMembers(String roomId, String[] invitees, InviteMembersCallback callback);

    void addRoomListener(String roomId, IM800MultiUserChatRoomListener listener);

    void removeListener(IM800MultiUserChatRoomListener listener);

    /**
     * Drops every room listener.
     */
    void reset();
}
