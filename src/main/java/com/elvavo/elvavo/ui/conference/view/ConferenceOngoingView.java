/*
 * Abstract conference view for a call in progress, adding end-call, speaker, mute, status text,
 * call button and wake lock hooks. Every body here is empty, so calls have no effect unless a
 * subclass overrides them.
 */
package com.elvavo.elvavo.ui.conference.view;

import com.elvavo.elvavo.ui.conference.ConferenceParticipant;

import java.util.List;

/**
 * Ongoing conference call
 */

public abstract class ConferenceOngoingView extends ConferenceView {

    public void setEndCallLayoutVisibility (int visibility) {

    }

    @Override
    public void updateParticipants(List<ConferenceParticipant> participants) {

    }

    public void setSpeakerButtonActivated (boolean isMuted) {

    }
    public void acquireWakeLock() {

    }
    public void showCallButtons() {

    }

    public void setStatusText(String errorMessage) {}

    public void setMuteButtonActivated(boolean isEnabled) {}

    public void releaseWakeLock() {
    }
}
