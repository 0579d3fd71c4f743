package com.m800.sdk.conference.internal.call;

import com.m800.sdk.call.internal.InternalCallSession;
import com.m800.sdk.conference.internal.event.ConferenceEventCenter;
import com.m800.sdk.conference.internal.util.Logger;
import com.m800.sdk.conference.internal.util.MainThreadExecutor;

/**
 * Session for a conference already joined: answer() does nothing, and hang-up or stop only
 * terminate locally.
 */
public class JoinedConferenceCallSession extends PreJoinConferenceCallSession {
    public JoinedConferenceCallSession(InternalCallSession callSession, String conferenceId, Logger logger,
                                       ConferenceEventCenter eventCenter, MainThreadExecutor mainThreadExecutor) {
        super(callSession, conferenceId, logger, eventCenter, mainThreadExecutor);
    }

    @Override
    protected void joinConference() {
    }
}
