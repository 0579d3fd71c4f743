/*
 * Invites a list of users to a conference room. Before sending anything, it checks that the room's
 * current participant count plus the invitees stays within the configured maximum. Only after that
 * check passes are the invitations sent through the group chat room manager.
 */
package com.m800.sdk.conference.internal.usecase;

import com.m800.sdk.conference.R;
import com.m800.sdk.conference.internal.ConferenceConfiguration;
import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.chatroom.GroupChatRoomManager;

import java.util.List;

public class InviteParticipantInteractor extends ConferenceInteractor<InviteParticipantInteractor.Params, Void> {

    private final static String TAG = InviteParticipantInteractor.class.getSimpleName();

    private ConferenceConfiguration conferenceConfiguration;
    private GroupChatRoomManager groupChatRoomManager;

    public static class Params {
        private String conferenceId;
        private List<String> participantJids;
    }

    public InviteParticipantInteractor(InteractorDependenciesProvider provider) {
        super(provider);

        conferenceConfiguration = provider.getConfiguration();
        groupChatRoomManager = provider.getGroupChatRoomManager();
    }

    @Override
    protected Void perform(Params params) throws M800ConferenceException {
        // Invitees are added to the current count without checking for duplicates or existing
        // members. For example, 8 members plus 3 invitees gives 11.
        int participantCount = groupChatRoomManager.getParticipantCount(params.conferenceId) + params.participantJids.size();
        // The comparison is strict, so reaching the maximum exactly is allowed. With a maximum of
        // 10, a total of 10 passes and 11 throws error 3003 without inviting anyone.
        if (participantCount > conferenceConfiguration.getMaxParticipants()) {
            throw exceptionFactory.createException(
                    3003,
                    R.string.error_exceed_participant_limit);
        }

        groupChatRoomManager.inviteMembers(
                params.conferenceId,
                params.participantJids.toArray(new String[0]));

        return null;
    }
}
