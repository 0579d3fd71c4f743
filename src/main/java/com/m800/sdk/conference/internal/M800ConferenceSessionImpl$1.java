package com.m800.sdk.conference.internal;

import com.m800.sdk.conference.IM800ConferenceSession;
import com.m800.sdk.conference.internal.usecase.InteractorResultListener;

import java.util.List;

/**
 * Relays a set-channels result to the callback. It passes the owning session's conferenceId first,
 * then the stored conferenceId and channels unchanged. Failures also carry the exception's
 * M800ConferenceError.
 */
class M800ConferenceSessionImpl$1 implements InteractorResultListener<Void> {
    IM800ConferenceSession.SetParticipantChannelsCallback callback;
    String conferenceId;
    List channels;
    M800ConferenceSessionImpl conferenceSession;
    M800ConferenceSessionImpl$1(M800ConferenceSessionImpl conferenceSession, IM800ConferenceSession.SetParticipantChannelsCallback callback, String conferenceId, List channels) {
        this.conferenceSession = conferenceSession;
        this.callback = callback;
        this.conferenceId = conferenceId;
        this.channels = channels;
    }
    @Override
    public void onSuccess(Void result) {
        callback.onSuccess(conferenceSession.conferenceId, conferenceId, channels);
    }

    @Override
    public void onFailure(M800ConferenceException exception) {
        callback.onError(conferenceSession.conferenceId,
                conferenceId, channels, exception.getM800ConferenceError());
    }
}
