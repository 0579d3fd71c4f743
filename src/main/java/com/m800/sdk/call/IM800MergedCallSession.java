/*
 * Describes one call built from several call sessions. It reports its own state, tells listeners
 * about state changes and about sessions joining or leaving, and exposes the sessions it currently
 * holds.
 */
package com.m800.sdk.call;

import java.util.Set;

public interface IM800MergedCallSession extends IM800CallControl {

    interface Listener {
        void onStateChanged(IM800MergedCallSession mergedSession, State state);
        void onSessionAdded(IM800MergedCallSession mergedSession, IM800CallSession addedSession);
        void onSessionRemoved(IM800MergedCallSession mergedSession, IM800CallSession removedSession);
    }

    enum State {
        Created,
        Established,
        Talking,
        Held,
        Terminated
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    State getState();

    boolean isEstablished();

    /**
     * @return true while the merged call is held.
     */
    boolean isOnHold();

    Set<? extends IM800CallSession> getCallSessions();
}
