package com.m800.sdk.conference.internal.factory;

import com.m800.sdk.conference.internal.ConferenceSessionParticipantsManager;

/**
 * Factory to create participants manager
 */
public class SessionParticipantsManagerFactory {
    /**
     * Creates an instance of ConferenceSessionParticipantsManager for the specified conference ID.
     *
     * @param conferenceId
     * @return an instance of ConferenceSessionParticipantsManager.
     */
    public ConferenceSessionParticipantsManager createConferenceSessionParticipantsManager(String conferenceId) {
        // A new manager is made on each call, so two calls with the same conference ID give
        // separate managers.
        return new ConferenceSessionParticipantsManager(conferenceId);
    }

}
