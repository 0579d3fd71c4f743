package com.m800.sdk.conference.internal.call;

import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.internal.InternalCallSession;

import java.util.Set;

/**
 * Builds the engine session behind a conference; the implementations here treat application as the
 * conference region.
 */
public interface CallSessionFactory<Session extends InternalCallSession> {
    Session createSession(String conferenceId, String application, Set<IM800CallSession.Media> mediaSet);
}
