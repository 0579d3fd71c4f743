/*
 * Keeps the current conference sessions in a synchronized map keyed by conference id that
 * preserves insertion order; putting a session under an existing id replaces the old one.
 */
package com.m800.sdk.conference.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConferenceSessionManager {

    private Map<String, ConferenceSessionInternal> sessions;

    public ConferenceSessionManager() {
        sessions = Collections.synchronizedMap(new LinkedHashMap<String, ConferenceSessionInternal>());
    }

    public boolean hasActiveSession() {
        // Iterates over a snapshot copy, so other threads adding or removing sessions during the
        // loop cannot disturb the iteration.
        for(ConferenceSessionInternal session: new ArrayList<>(sessions.values())) {
            if(session.isActive()) {
                return true;
            }
        }
        return false;
    }

    public ConferenceSessionInternal getSession(String conferenceId) {
        ConferenceSessionInternal session = null;
        // A null id returns null without a map lookup.
        if(conferenceId != null) {
            session = sessions.get(conferenceId);
        }
        return session;
    }

    public void putSession(String conferenceId, ConferenceSessionInternal session) {
        sessions.put(conferenceId, session);
    }

    public void removeSession(String conferenceId) {
        sessions.remove(conferenceId);
    }

    public List<ConferenceSessionInternal> getSessions() {
        return new ArrayList<>(sessions.values());
    }

    public void clearSessions() {
        sessions.clear();
    }
}
