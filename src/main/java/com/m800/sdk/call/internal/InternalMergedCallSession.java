package com.m800.sdk.call.internal;

import com.m800.sdk.call.IM800MergedCallSession;

/**
 * Internal control of a merged session: removing sessions, force hold, the active mark, state
 * checks and termination.
 */
public interface InternalMergedCallSession extends IM800MergedCallSession {
    boolean removeCallSession(InternalCallSession session);
    void setForceHeld(boolean onHold);
    boolean isSessionActive();
    void setSessionActive(boolean active);
    boolean isTerminated();
    boolean isHangingUp();
    void terminate();
}
