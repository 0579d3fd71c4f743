package com.m800.sdk.call.internal;

import com.m800.sdk.call.IM800MergedCallSession;

/**
 * Internal control of a merged session: adding sessions, mute, recording, state checks and
 * termination.
 */
public interface InternalMergedCallSession extends IM800MergedCallSession {
    boolean addSession(InternalCallSession session);
    void setMuted(boolean mute);
    boolean isLocalMuted();
    void setRecording(boolean isRecording);
    boolean isConferenceActive();
    boolean isEmpty();
    void terminate();
}
