package com.m800.sdk.call.internal;

import com.m800.sdk.call.IM800CallSession;

import java.util.Set;

/**
 * Internal operations beyond the public session API, including listener access and the detach and
 * replace steps CallSessionWrapper uses to swap sessions.
 */
public interface InternalCallSession extends IM800CallSession {
    void setMuted(boolean mute);
    void setSpeakerOn(boolean on);
    void setOnHold2(boolean onHold);
    void detachSession(InternalCallSession session);
    void setRecording(boolean isRecording);
    void replaceSession(InternalCallSession session);
    Set<Listener> getListeners();
    Set<MediaListener> getMediaListeners();
    boolean isMuted2();
    boolean isMediaActive();
    boolean isOnHoldState();
    void stopMedia();
    boolean isRecording();
    String getTag();
}
