package com.m800.sdk.chat.muc;

import com.m800.sdk.chat.IM800ChatRoomParticipant;

/**
 * A member of a group chat room.
 */
public interface IM800MultiUserChatRoomParticipant extends IM800ChatRoomParticipant {

    /**
     * Names match ElvavoChatMemberRole, so a stored role converts by name.
     */
    enum Role {
        Member,
        Admin,
        Creator
    }

    /**
     * @return the participant's JID.
     */
    String getNickname();

    Role getRole();

    /**
     * @return true while the participant is a current member of the room.
     */
    boolean isActive();
}
