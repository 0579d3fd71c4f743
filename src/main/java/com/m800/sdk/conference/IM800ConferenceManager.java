/*
 * Declares the conference operations: listener registration, ending a call, setting or removing
 * media channels for a conference or for chosen participants, and looking up sessions, channels
 * and status by conference ID. Operations that change state report through the callback argument,
 * while queries return their answer directly.
 */
package com.m800.sdk.conference;

import com.m800.sdk.conference.callback.EndConferenceCallCallback;
import com.m800.sdk.conference.callback.SetMediaChannelsCallback;
import com.m800.sdk.conference.callback.SetParticipantMediaChannelsCallback;

import java.util.List;
import java.util.Map;

public interface IM800ConferenceManager {

    void addCallListener(IM800ConferenceCallListener listener);

    void endConferenceCall(String conferenceId, EndConferenceCallCallback callback);

    void setMediaChannels(String conferenceId, SetMediaChannelsCallback callback);

    /**
     * The outcome reaches the callback together with the participant list and the channel list.
     */
    void setParticipantMediaChannels(String conferenceId, List<String> participantIds, SetParticipantMediaChannelsCallback callback);

    boolean isConferenceActive(String conferenceId);

    List<M800ConferenceMediaChannel> getMediaChannels(String conferenceId);

    void removeCallListener(IM800ConferenceCallListener listener);

    void removeParticipantMediaChannels(String conferenceId, List<String> participantIds, SetParticipantMediaChannelsCallback callback);

    List<IM800ConferenceSession> getConferenceSessions();

    Map<String, List<M800ConferenceMediaChannel>> getParticipantMediaChannels(String conferenceId);

    int getMaxParticipants();

    IM800ConferenceSession createSession(String conferenceId);

    IM800ConferenceSession getSession(String conferenceId);

    boolean isConferenceOngoing(String conferenceChatRoomId);

}
