/*
 * Extends a call session with conference data: the conference ID, participants, invitees, an error
 * and per-user media channels. The nested listener and callback types carry both the conference ID
 * and the user ID in every event, so one listener can tell apart events from several conferences.
 */
package com.m800.sdk.conference;

import com.m800.sdk.call.IM800CallSession;

import java.util.List;

public interface IM800ConferenceSession extends IM800CallSession {
    interface ParticipantStateListener {
        void onParticipantJoined(String conferenceId, String userId);

        void onParticipantMediaChannelsChanged(String conferenceId, String userId, List<M800ConferenceMediaChannel> medias);

        void onParticipantLeft(String conferenceId, String userId);
    }

    interface SetParticipantChannelsCallback {
        void onSuccess(String conferenceId, String userId, List<M800ConferenceMediaChannel> medias);

        void onError(String conferenceId, String userId, List<M800ConferenceMediaChannel> medias, M800ConferenceError error);
    }

    void addParticipantStateListener(ParticipantStateListener listener);

    /**
     * Looks up the channels of a single participant by user ID.
     */
    List<M800ConferenceMediaChannel> getParticipantMediaChannels(String userId);

    void removeParticipantStateListener(ParticipantStateListener listener);

    String getConferenceId();

    List<String> getParticipants();

    List<String> getInvitees();

    M800ConferenceError getError();


}
