package com.m800.sdk.conference.internal.call;

import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.internal.InternalCallSession;

import java.util.Set;

/**
 * Builds the engine session behind a conference, given the conference region.
 */
public interface CallSessionFactory<Session extends InternalCallSession> {
    Session createSession(String conferenceId, String region, Set<IM800CallSession.Media> mediaSet);
}
