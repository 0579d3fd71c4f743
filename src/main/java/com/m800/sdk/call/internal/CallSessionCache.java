package com.m800.sdk.call.internal;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A size-bounded map from call ID to session. Every access holds the lock on the map.
 */
public class CallSessionCache {

    private final Map<String, InternalCallSession> sessions;

    private final int capacity;

    public CallSessionCache(int capacity) {
        // Keeps insertion order, so iteration starts at the oldest put. Putting an existing ID
        // again keeps its original position.
        sessions = new LinkedHashMap<>(capacity);
        this.capacity = capacity;
    }

    public InternalCallSession getSession(String id) {
        synchronized (sessions) {
            return sessions.get(id);
        }
    }

    public void removeSession(String id) {
        synchronized (sessions) {
            sessions.remove(id);
        }
    }

    public boolean containsSession(String id) {
        synchronized (sessions) {
            return sessions.containsKey(id);
        }
    }

    public void putSession(String id, InternalCallSession session) {
        synchronized (sessions) {
            sessions.put(id, session);

            evictOldest();
        }
    }

    /**
     * Runs only after size exceeds capacity, then drops up to the ten oldest entries at once. For
     * example, with capacity 20 the 21st put leaves 11 entries. Callers already hold the map lock.
     */
    private void evictOldest() {
        if (sessions.size() > capacity) {
            Iterator<Map.Entry<String, InternalCallSession>> it = sessions.entrySet().iterator();

            // Remove up to the oldest 10 entries
            for (int i = 0; i < 10 && it.hasNext(); i++) {
                it.next();
                it.remove();
            }
        }
    }
}
