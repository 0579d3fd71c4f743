/*
 * Removes a participant from a session participants manager when it becomes unavailable. It
 * returns true when the manager held channels for the participant and removed it. It returns false
 * when there was no entry, so a repeated event for the same participant returns false.
 */
package com.m800.sdk.conference.internal.usecase.event;

import com.m800.sdk.conference.internal.ConferenceSessionParticipantsManager;
import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.event.session.ParticipantUnavailableEvent;
import com.m800.sdk.conference.internal.usecase.InteractorDependenciesProvider;

public class ParticipantUnavailableInteractor extends EventInteractor<ParticipantUnavailableEvent, Boolean> {

    private ConferenceSessionParticipantsManager participantsManager;

    public ParticipantUnavailableInteractor(
            ConferenceSessionParticipantsManager participantsManager,
            InteractorDependenciesProvider provider) {
        super(provider);
        this.participantsManager = participantsManager;
    }

    @Override
    protected Boolean handleEvent(ParticipantUnavailableEvent event)
            throws M800ConferenceException {
        // Presence is judged by a non-null channel list, not by a separate membership check.
        boolean itemExists = participantsManager.getParticipantChannels(
                event.getParticipantId()) != null;
        if (itemExists) {
            participantsManager.removeParticipant(event.getParticipantId());
        }
        return itemExists;
    }
}
