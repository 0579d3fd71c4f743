/*
 * Looks up the current user's own participant record in the multi-user chat room whose id is the
 * conference id. It checks that record's role, and a missing record yields false.
 */
package com.m800.sdk.conference.internal;

import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;

/**
 * Both checks allow only a user who is an admin of the conference's group.
 */
public class ConferenceUserManager {
    public boolean canSetGroupChannels(String conferenceId) {
        return isAdmin(conferenceId);
    }

    public boolean canSetParticipantChannels(String conferenceId) {
        return isAdmin(conferenceId);
    }

    private boolean isAdmin(String conferenceId) {
        M800SDK sdk = M800SDK.getInstance();
        IM800MultiUserChatRoomParticipant self = sdk.getMultiUserChatRoomManager().getParticipant(sdk.getUserJID(), conferenceId);
        // A null participant short-circuits to false before the role is read.
        return self != null && self.getRole() == IM800MultiUserChatRoomParticipant.Role.Admin;
    }
}
