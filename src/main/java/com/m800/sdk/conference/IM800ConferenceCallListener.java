/*
 * Callback interface for conference-wide events: a new session, media channel changes, the
 * conference ending or becoming active, and a missed invitation.
 */
package com.m800.sdk.conference;

import java.util.List;

/**
 * Events here carry only the conference ID. Per-user events come through
 * IM800ConferenceSession.ParticipantStateListener.
 */
public interface IM800ConferenceCallListener {
    void onSessionAdded(IM800ConferenceSession session);

    /**
     * Carries the affected user's ID alongside the conference ID and that user's new channel list.
     */
    void onParticipantMediaChannelsUpdated(String conferenceId, String userId, List<M800ConferenceMediaChannel> medias);

    void onMediaChannelsUpdated(String conferenceId, List<M800ConferenceMediaChannel> medias);

    void onConferenceEnded(String conferenceId);

    void onInvitationMissed(String conferenceId);

    void onConferenceActive(String conferenceId);
}
