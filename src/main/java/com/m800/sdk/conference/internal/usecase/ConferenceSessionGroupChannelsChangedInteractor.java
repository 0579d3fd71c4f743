/*
 * Given a group id, looks up the live conference session for that group, walks the chat room's
 * current participants and keeps the nicknames of those with no channels set in either place:
 * neither in the session's participants manager nor in the stored media channels. The three
 * managers are taken from the dependencies provider once, at construction, and perform is the only
 * method that reads them; it is run through the ConferenceInteractor base class.
 */
package com.m800.sdk.conference.internal.usecase;

import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.m800.sdk.conference.internal.ConferenceSessionInternal;
import com.m800.sdk.conference.internal.ConferenceSessionManager;
import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.ConferenceSessionParticipantsManager;
import com.m800.sdk.conference.internal.chatroom.GroupChatRoomManager;
import com.m800.sdk.conference.internal.database.DbMediaChannelManager;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaChannel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the participants of a conference session whose channels follow the group channels: room
 * members with neither live channels in the session nor preset channels stored for them. Without
 * a session the set is empty.
 */
public class ConferenceSessionGroupChannelsChangedInteractor
        extends ConferenceInteractor<ConferenceSessionGroupChannelsChangedInteractor.Params, Set<String>> {

    private ConferenceSessionManager sessionManager;
    private GroupChatRoomManager groupChatRoomManager;
    private DbMediaChannelManager mediaChannelManager;

    public ConferenceSessionGroupChannelsChangedInteractor(InteractorDependenciesProvider provider) {
        super(provider);
        sessionManager = provider.getSessionManager();
        groupChatRoomManager = provider.getGroupChatRoomManager();
        mediaChannelManager = provider.getDbMediaChannelManager();
    }

    @Override
    protected Set<String> perform(Params params) throws M800ConferenceException {
        // Created before the lookup, so the no-session path returns an empty set, never null.
        Set<String> participants = new HashSet<>();
        ConferenceSessionInternal session = sessionManager.getSession(params.groupId);
        if (session == null) {
            return participants;
        }

        ConferenceSessionParticipantsManager participantsManager = session.getParticipantsManager();
        for (IM800MultiUserChatRoomParticipant participant : groupChatRoomManager.getParticipants(params.groupId)) {
            // The nickname serves as the participant id in both lookups; a nickname seen twice is
            // kept once by the set.
            String participantId = participant.getNickname();
            // A live list counts as set whenever it is non-null, even if empty, while the stored
            // list counts only when it has elements. For example, with members A, B and C, where A
            // has live channels and B only stored ones, the result is {C}.
            if (participantsManager.getParticipantChannels(participantId) == null
                    && mediaChannelManager.getParticipantChannels(params.groupId, participantId).isEmpty()) {
                participants.add(participantId);
            }
        }
        return participants;
    }

    public static class Params {
        private final String groupId;
        private final List<DomainConferenceMediaChannel> channels;

        public Params(String groupId, List<DomainConferenceMediaChannel> channels) {
            this.groupId = groupId;
            this.channels = channels;
        }
    }
}
