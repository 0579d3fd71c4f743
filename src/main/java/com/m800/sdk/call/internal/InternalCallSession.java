package com.m800.sdk.call.internal;

import com.m800.sdk.call.IM800CallSession;

import java.util.Set;

/**
 * Internal operations beyond the public session API, including listener access and the copy and
 * replace steps CallSessionWrapper uses to swap sessions.
 */
public interface InternalCallSession extends IM800CallSession {
    void dial(boolean iceEnabled);
    void setReconciled(boolean reconciled);
    void setForceHeld(boolean onHold);
    void copyStateFrom(InternalCallSession session);
    void setSessionActive(boolean active);
    void replaceSession(InternalCallSession session);
    Set<Listener> getListeners();
    Set<MediaListener> getMediaListeners();
    boolean isReconciled();
    boolean isEnded();
    boolean hasVideo();
    void terminate();
    boolean isSessionActive();
    String getTag();
}
