/*
 * Reports the outcome of changing media channels for chosen participants; both paths return the
 * conference ID, participant IDs and channels, with an error on failure.
 */
package com.m800.sdk.conference.callback;

import com.m800.sdk.conference.M800ConferenceError;
import com.m800.sdk.conference.M800ConferenceMediaChannel;

import java.util.List;

public interface SetParticipantMediaChannelsCallback {
    void onSuccess(String conferenceId, List<String> participants, List<M800ConferenceMediaChannel> medias);

    void onError(String conferenceId, List<String> participants, List<M800ConferenceMediaChannel> medias, M800ConferenceError error);
}
