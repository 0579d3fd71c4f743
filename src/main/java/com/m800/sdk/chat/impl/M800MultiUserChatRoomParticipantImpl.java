/*
 * Wraps a database participant for group rooms, reading its JID, active flag and role once in the
 * constructor and returning those values from the getters. The role is converted by name with
 * Role.valueOf, which throws IllegalArgumentException if a stored role name has no match in Role.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.elvavo.database.DBChatParticipant;

class M800MultiUserChatRoomParticipantImpl extends M800ChatRoomParticipantImpl
        implements IM800MultiUserChatRoomParticipant {

    private String nickname;
    private Role role;
    private boolean active;

    M800MultiUserChatRoomParticipantImpl(DBChatParticipant participant) {
        super(participant);
        nickname = participant.getJid();
        active = participant.isActive();
        // Role names match ElvavoChatMemberRole; a participant with no stored role is a member.
        role = participant.getRole() == null ? Role.Member : Role.valueOf(participant.getRole().name());
    }

    @Override
    public String getNickname() {
        return nickname;
    }

    @Override
    public Role getRole() {
        return role;
    }

    @Override
    public boolean isActive() {
        return active;
    }
}
