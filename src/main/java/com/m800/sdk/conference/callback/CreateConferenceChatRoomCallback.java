package com.m800.sdk.conference.callback;

import com.m800.sdk.conference.M800ConferenceError;
import com.m800.sdk.conference.M800ConferenceMediaChannel;

import java.util.List;

/**
 * Callback for creating a conference chat room.
 */

public interface CreateConferenceChatRoomCallback {
    /**
     * Called when the chat room has been created.
     *
     * @param conferenceId The ID of the created chat room
     * @param participants A list of participants associated with the conference.
     * @param medias       List of media channels of the conference.
     */
    void onSuccess(String conferenceId, List<String> participants, List<M800ConferenceMediaChannel> medias);

    /**
     * Called when creating the chat room failed.
     *
     * @param conferenceId The conference ID
     * @param participants The participants
     * @param medias       The media channels
     * @param error        An error object containing error type and also corresponding error message.
     */
    void onError(String conferenceId, List<String> participants, List<M800ConferenceMediaChannel> medias, M800ConferenceError error);
}
