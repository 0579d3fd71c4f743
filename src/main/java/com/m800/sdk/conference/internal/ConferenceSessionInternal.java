/*
 * Describes a conference session that is at once an internal call session, the public conference
 * session and a ConferenceEventCenter listener. It adds the conference session id, participants,
 * an active flag, error and local-media setters, and access to the wrapped call session.
 */
package com.m800.sdk.conference.internal;

import com.m800.sdk.call.internal.InternalCallSession;
import com.m800.sdk.conference.IM800ConferenceSession;
import com.m800.sdk.conference.M800ConferenceError;
import com.m800.sdk.conference.internal.event.ConferenceEventCenter;

public interface ConferenceSessionInternal extends InternalCallSession, IM800ConferenceSession,ConferenceEventCenter.Listener {

    String getConferenceSessionId();

    ConferenceSessionParticipantsManager getParticipantsManager();

    boolean isActive();

    @Override
    void replaceSession(InternalCallSession newSession);

    void setError(M800ConferenceError error);

    void setConferenceSessionId(String sessionId);

    void setLocalMediaEnabled(boolean enabled);

    InternalCallSession getWrappedSession();
}
