/*
 * Tracks the live single and merged call sessions in two copy-on-write lists, each with the newest
 * entry at index 0, and registers itself as listener on each session it stores. Single sessions
 * are added when started, updated or connected, removed when destroyed or when they join a merge,
 * and added back when they leave one. Merged sessions are created by mergeCalls and removed when
 * terminated; when only one call is left in a merge, the engine is swapped back to that call.
 * After each add or remove the active mark is recomputed, and these methods leave at most one
 * session marked.
 */
package com.m800.sdk.call.internal.core;

import com.m800.msme.api.M800MergedCall;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.IM800MergedCallSession;
import com.m800.sdk.call.internal.CallEngine;
import com.m800.sdk.call.internal.InternalCallSession;
import com.m800.sdk.call.internal.InternalMergedCallSession;
import com.m800.sdk.call.internal.logging.AbstractLogger;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Tracks live single and merged sessions, newest first. The active mark is set through
 * setSessionActive and read back through isSessionActive.
 */
public class CallSessionRegistry implements IM800CallSession.Listener, IM800MergedCallSession.Listener {
    private static final String TAG = "e";

    /**
     * Newest first because additions insert at index 0; copy-on-write lets listener callbacks
     * change the lists while another loop iterates over them.
     */
    private final List<InternalCallSession> sessions;
    private final List<InternalMergedCallSession> mergedSessions;

    private final CallEngine callEngine;
    private final Executor executor;
    private final AbstractLogger logger;

    CallSessionRegistry(CallEngine callEngine, Executor executor, AbstractLogger logger) {
        this.callEngine = callEngine;
        this.executor = executor;
        this.logger = logger;
        this.sessions = new CopyOnWriteArrayList<>();
        this.mergedSessions = new CopyOnWriteArrayList<>();
    }

    <S extends IM800CallSession> Set<S> getSessions() {
        //noinspection unchecked
        return (Set<S>) Collections.unmodifiableSet(new HashSet<>(sessions));
    }

    <M extends IM800MergedCallSession> Set<M> getMergedSessions() {
        //noinspection unchecked
        return (Set<M>) Collections.unmodifiableSet(new HashSet<>(mergedSessions));
    }

    /**
     * Started, updated and connected all go through addSession, which also makes this session the
     * active one.
     */
    void onSessionStarted(InternalCallSession session) {
        addSession(session);
    }

    void onSessionUpdated(InternalCallSession session) {
        addSession(session);
    }

    void onSessionConnected(InternalCallSession session) {
        addSession(session);
    }

    /**
     * Merges only when the engine has a merged call with no call ids yet and both sessions are
     * known and have no video; otherwise null and nothing changes. Example: audio-only sessions a
     * and b give a new merged session holding both, stored and marked active.
     */
    @SuppressWarnings("unchecked")
    IM800MergedCallSession mergeCalls(String leftCallId, String rightCallId) {
        M800MergedCall mergedCall = callEngine.getMergedCall();
        InternalCallSession leftSession = findSessionById(leftCallId);
        InternalCallSession rightSession = findSessionById(rightCallId);

        if (mergedCall != null && mergedCall.getCallIds().isEmpty()
                && leftSession != null && !leftSession.hasVideo()
                && rightSession != null && !rightSession.hasVideo()) {

            MergedCallSessionImpl mergedSession = new MergedCallSessionImpl(mergedCall, executor, logger);

            // The removeCallSession calls below undo a partial merge.
            if (mergedSession.addCallSession(leftSession)
                    && mergedSession.addCallSession(rightSession)) {
                addMergedSession(mergedSession);
                return mergedSession;
            }
            mergedSession.removeCallSession(leftSession);
            mergedSession.removeCallSession(rightSession);
        }
        return null;
    }

    /**
     * True when either list holds a session marked active.
     */
    public boolean hasActiveCall() {
        InternalCallSession internalCallSession = findActiveSession();
        InternalMergedCallSession mergedCallSession = findActiveMergedSession();
        return mergedCallSession != null || internalCallSession != null;
    }

    /**
     * Iterates over a HashSet copy, so list order is not followed; with at most one active session
     * the result is the same.
     */
    InternalCallSession findActiveSession() {
        for (InternalCallSession session : this.<InternalCallSession>getSessions()) {
            if (session.isSessionActive())
                return session;
        }
        return null;
    }

    InternalMergedCallSession findActiveMergedSession() {
        for (InternalMergedCallSession session : this.<InternalMergedCallSession>getMergedSessions()) {
            if (session.isSessionActive())
                return session;
        }
        return null;
    }

    /**
     * Searches the live list; a null or unknown callId gives null. Each stored session must have a
     * non-null call id.
     */
    InternalCallSession findSessionById(String callId) {
        for (InternalCallSession session : sessions) {
            if(session.getCallId().equals(callId)) {
                return session;
            }
        }
        return null;
    }

    @Override
    public void onSpeakerChanged(boolean speakerOn) {

    }

    @Override
    public void onStateChanged(IM800CallSession session, IM800CallSession.State state) {
        logger.logDebug(TAG, "onStateChange() called with: " +
                "session ID = [" + session.getCallId() + "], " +
                "state = [" + state + "]");

        // Only Destroyed is handled; other states are ignored.
        switch (state) {
            case Destroyed:
                removeSession((InternalCallSession) session);
                break;
        }
    }

    @Override
    public void onSessionAdded(IM800MergedCallSession mergedCallSession, IM800CallSession session) {
        logger.logDebug(TAG, "onCallSessionAdded() : " +
                "merged call ID = [" + mergedCallSession.getCallId() + "], " +
                "call ID = [" + session.getCallId() + "]");

        // A session that joins a merge leaves the single list, and the active mark moves to the
        // newest remaining single session.
        removeSession((InternalCallSession) session);
    }

    @Override
    public void onSessionRemoved(IM800MergedCallSession mergedCallSession, IM800CallSession session) {
        logger.logDebug(TAG, "onCallSessionRemoved() called with: " +
                "merged call ID = [" + mergedCallSession.getCallId() + "], " +
                "call ID = [" + session.getCallId() + "]");

        // A session leaving a merge returns to the single list and becomes active, unless it has
        // already ended.
        addSession((InternalCallSession) session);

        InternalMergedCallSession internalMergedCallSession = (InternalMergedCallSession) mergedCallSession;
        // With exactly one call left and no hang-up in progress, the engine is swapped back to
        // that call.
        if (!internalMergedCallSession.isHangingUp() && mergedCallSession.getCallSessions().size() == 1) {
            swapToRemainedCallSession(internalMergedCallSession);
        }
    }

    @Override
    public void onStateChanged(IM800MergedCallSession mergedCallSession, IM800MergedCallSession.State state) {
        logger.logDebug(TAG, "onStateChange() : " +
                "merged call ID = [" + mergedCallSession.getCallId() + "], " +
                "state = [" + state + "]");

        switch (state) {
            case Established:
                // An established merged call the engine cannot swap to is hung up. The id must
                // parse as a long, or this throws NumberFormatException.
                if(!callEngine.swapToMergedCall(Long.parseLong(mergedCallSession.getCallId()))) {
                    mergedCallSession.hangUp();
                }
                break;
            case Terminated:
                removeMergedSession((InternalMergedCallSession) mergedCallSession);
                break;
        }
    }

    /**
     * Walks single sessions newest first, then merged ones, marking only the first id match.
     * Example: sessions c, b, a and merged m with id b give c false, b true, a false, m false. An
     * unknown id clears every mark.
     */
    @SuppressWarnings("unchecked")
    private void setActiveSession(String activeCallId) {
        boolean targetSessionFound = false;

        for (IM800CallSession session : sessions) {
            if (targetSessionFound) {
                ((InternalCallSession)session).setSessionActive(false);
            } else {
                targetSessionFound = session.getCallId().equals(activeCallId);
                ((InternalCallSession)session).setSessionActive(targetSessionFound);
            }
        }

        for (IM800MergedCallSession session : mergedSessions) {
            if (targetSessionFound) {
                ((InternalMergedCallSession)session).setSessionActive(false);
            } else {
                targetSessionFound = session.getCallId().equals(activeCallId);
                ((InternalMergedCallSession)session).setSessionActive(targetSessionFound);
            }
        }
    }

    private void updateActiveSession(String activeCallId) {
        if (activeCallId == null) {
            activateFirstSession();
        } else {
            setActiveSession(activeCallId);
        }
    }

    /**
     * The newest single session becomes active; a merged session is marked only when no single
     * sessions exist. Example: no singles and merged m2, m1 give m2 true, m1 false.
     */
    private void activateFirstSession() {
        boolean alreadyActivated = false;

        for (IM800CallSession session : sessions) {
            if (alreadyActivated) {
                ((InternalCallSession)session).setSessionActive(false);
            } else {
                alreadyActivated = true;
                ((InternalCallSession)session).setSessionActive(true);
            }
        }

        for (IM800MergedCallSession session : mergedSessions) {
            if (alreadyActivated) {
                ((InternalMergedCallSession)session).setSessionActive(false);
            } else {
                alreadyActivated = true;
                ((InternalMergedCallSession)session).setSessionActive(true);
            }
        }
    }

    void addSession(InternalCallSession session) {
        // An ended session is ignored and changes no marks. Re-adding a known session only moves
        // the active mark to it.
        if(session == null || session.isEnded()) {
            return;
        }

        if (!sessions.contains(session)) {
            session.addListener(this);
            // The listener is attached only on first insertion; the contains check keeps a session
            // from being stored twice.
            sessions.add(0, session);
        }

        updateActiveSession(session.getCallId());
    }

    void removeSession(InternalCallSession session) {
        // remove returns false for null or unknown sessions, so detaching and recomputing happen
        // once per stored session.
        boolean removed = sessions.remove(session);
        if(session != null && removed) {
            session.removeListener(this);
            updateActiveSession(null);
        }
    }

    void addMergedSession(InternalMergedCallSession session) {
        if(session != null) {
            session.addListener(this);
            mergedSessions.add(0, session);
            // The new merged session takes the active mark.
            updateActiveSession(session.getCallId());
        }
    }

    void removeMergedSession(InternalMergedCallSession session) {
        boolean removed = mergedSessions.remove(session);
        if(session != null && removed) {
            session.removeListener(this);
            updateActiveSession(null);
        }
    }

    /**
     * Needs at least one session in the merge, or next() throws. Returns true only when
     * swapToSingleCall succeeds for that call id.
     */
    boolean swapToRemainedCallSession(InternalMergedCallSession mergedCallSession) {
        logger.logDebug(TAG, ">>> swapToRemainedCallSession()");

        // Takes the first session the iterator yields.
        InternalCallSession callSession = (InternalCallSession) mergedCallSession.getCallSessions().iterator().next();
        if (callEngine.swapToSingleCall(callSession.getCallId())) {

            // removeCallSession takes the session out of the merge, as in mergeCalls. Only
            // after that succeeds is the merged session terminated.
            if (mergedCallSession.removeCallSession(callSession)) {
                mergedCallSession.terminate();
            } else {
                logger.logError(TAG, "swapToRemainedCallSession() : Failed to remove remained call session from merged session !");
                // When removal fails, what getCallSessions returns is cleared and the merged
                // session is dropped from the registry instead of being terminated.
                mergedCallSession.getCallSessions().clear();
                removeMergedSession(mergedCallSession);
            }

            // In both branches the remaining call returns to the single list and is marked active.
            addSession(callSession);
            return true;
        } else {
            logger.logError(TAG, "swapToRemainedCallSession() : swap to remained call session failed !");
        }

        return false;
    }
}
