/*
 * Reports the result of ending a conference call, keyed by conference ID.
 */
package com.m800.sdk.conference.callback;

import com.m800.sdk.conference.M800ConferenceError;

public interface EndConferenceCallCallback {
    void onSuccess(String conferenceId);

    void onError(String conferenceId, M800ConferenceError error);
}
