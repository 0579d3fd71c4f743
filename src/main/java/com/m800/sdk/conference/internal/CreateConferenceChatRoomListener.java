/*
 * Adapts the result of a new conference chat-room interactor to the public
 * CreateConferenceChatRoomCallback. The creator fills the four package-visible fields before
 * passing this listener to the interactor. On either outcome the stored conference id,
 * participants and channels are handed back, and the interactor's response content is not read.
 */
package com.m800.sdk.conference.internal;

import com.m800.sdk.conference.M800ConferenceMediaChannel;
import com.m800.sdk.conference.callback.CreateConferenceChatRoomCallback;
import com.m800.sdk.conference.internal.usecase.CreateNewConferenceReadyMucInteractor;
import com.m800.sdk.conference.internal.usecase.InteractorResultListener;

import java.util.List;

class CreateConferenceChatRoomListener implements InteractorResultListener<CreateNewConferenceReadyMucInteractor.Response> {

    CreateConferenceChatRoomCallback callback;
    String conferenceId;
    List<String> participants;
    List<M800ConferenceMediaChannel> channels;

    @Override
    public void onSuccess(CreateNewConferenceReadyMucInteractor.Response response) {
        // A null callback makes both outcomes a no-op.
        if (callback != null) {
            callback.onSuccess(conferenceId, participants, channels);
        }
    }

    @Override
    public void onFailure(M800ConferenceException exception) {
        if (callback != null) {
            callback.onError(conferenceId, participants, channels,
                    exception.getM800ConferenceError());
        }
    }
}
