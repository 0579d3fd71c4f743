/*
 * Reports the outcome of setting a conference's media channels; both paths return the conference
 * ID and channel list, and failure adds an error.
 */
package com.m800.sdk.conference.callback;

import com.m800.sdk.conference.M800ConferenceError;
import com.m800.sdk.conference.M800ConferenceMediaChannel;

import java.util.List;

public interface SetMediaChannelsCallback {
    void onSuccess(String conferenceId, List<M800ConferenceMediaChannel> medias);

    void onError(String conferenceId, List<M800ConferenceMediaChannel> medias, M800ConferenceError error);
}
