package com.m800.sdk.conference.internal.usecase;

import com.m800.sdk.conference.internal.ConferenceSessionInternal;
import com.m800.sdk.conference.internal.ConferenceSessionManager;
import com.m800.sdk.conference.internal.M800ConferenceException;

/**
 * Decides whether a change of a participant's preset channels shows in a conference session. A
 * participant's live channels take precedence over the preset ones, so the change shows only for
 * a participant the session holds no live channels for. Without a session nothing shows.
 */
public class ConferenceSessionPresetChannelsChangedInteractor
        extends ConferenceInteractor<ConferenceSessionPresetChannelsChangedInteractor.Params, Boolean> {

    private ConferenceSessionManager sessionManager;

    public ConferenceSessionPresetChannelsChangedInteractor(InteractorDependenciesProvider provider) {
        super(provider);
        sessionManager = provider.getSessionManager();
    }

    @Override
    protected Boolean perform(Params params) throws M800ConferenceException {
        ConferenceSessionInternal session = sessionManager.getSession(params.groupId);
        if (session == null) {
            return false;
        }
        return session.getParticipantsManager().getParticipantChannels(params.participantId) == null;
    }

    public static class Params {
        private final String groupId;
        private final String participantId;

        public Params(String groupId, String participantId) {
            this.groupId = groupId;
            this.participantId = participantId;
        }
    }
}
