package com.m800.sdk.call.internal;

import com.m800.sdk.call.IM800CallControl;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.IM800CallVideoController;

import java.util.Date;
import java.util.Set;

/**
 * Forwards every call to the wrapped session. The session underneath can be swapped while holders
 * keep this same object.
 */
public class CallSessionWrapper implements InternalCallSession {
    protected InternalCallSession wrappedSession;

    public CallSessionWrapper(InternalCallSession session) {
        wrappedSession = session;
    }

    /**
     * The incoming session detaches from the current one before the field is reassigned, so it is
     * given the old session and not itself. Listeners are not moved here. A null argument throws
     * before the wrapper changes.
     */
    public void replaceSession(InternalCallSession newCallSession){
        newCallSession.detachSession(wrappedSession);
        wrappedSession = newCallSession;
    }

    public InternalCallSession getWrappedSession() {
        return wrappedSession;
    }

    public void setMuted(boolean mute){
        wrappedSession.setMuted(mute);
    }

    /**
     * Forwards to the wrapped session. In contrast, replaceSession calls detachSession on the
     * incoming session.
     */
    @Override
    public void detachSession(InternalCallSession session) {
        wrappedSession.detachSession(session);
    }

    public Set<Listener> getListeners(){
        return wrappedSession.getListeners();
    }

    public Set<MediaListener> getMediaListeners(){
        return wrappedSession.getMediaListeners();
    }

    public boolean isMediaActive(){
        return wrappedSession.isMediaActive();
    }

    public void stopMedia(){
        wrappedSession.stopMedia();
    }

    public void setSpeakerOn(boolean isSpeakerOn){
        wrappedSession.setSpeakerOn(isSpeakerOn);
    }

    public boolean isMuted2(){
        return wrappedSession.isMuted2();
    }

    public void setOnHold2(boolean hold){
        wrappedSession.setOnHold2(hold);
    }

    public boolean isOnHoldState(){
        return wrappedSession.isOnHoldState();
    }

    @Override
    public void setRecording(boolean recording) {
        wrappedSession.setRecording(recording);
    }

    @Override
    public boolean isRecording() {
        return wrappedSession.isRecording();
    }

    public String getTag(){
        return wrappedSession.getTag();
    }

    public void addListener(Listener listener) {
        wrappedSession.addListener(listener);
    }

    public void removeListener(Listener listener) {
        wrappedSession.removeListener(listener);
    }

    public void addMediaListener(MediaListener listener) {
        wrappedSession.addMediaListener(listener);
    }

    public void removeMediaListener(MediaListener listener) {
        wrappedSession.removeMediaListener(listener);
    }

    public IM800CallSession.State getState() {
        return wrappedSession.getState();
    }

    public IM800CallControl.Direction getDirection() {
        return wrappedSession.getDirection();
    }

    public IM800CallControl.CallType getCallType() {
        return wrappedSession.getCallType();
    }

    public int getDuration() {
        return wrappedSession.getDuration();
    }

    public String getCallId() {
        return wrappedSession.getCallId();
    }

    public String getRemoteNumber() {
        return wrappedSession.getRemoteNumber();
    }

    public Date getStartTime() {
        return wrappedSession.getStartTime();
    }

    public boolean isOutgoing() {
        return wrappedSession.isOutgoing();
    }

    public boolean isVideoEnabled() {
        return wrappedSession.isVideoEnabled();
    }

    public void hangUp() {
        wrappedSession.hangUp();
    }

    @Override
    public boolean isEstablished() {
        return wrappedSession.isEstablished();
    }

    public void setOnHold(boolean onHold) {
        wrappedSession.setOnHold(onHold);
    }

    @Override
    public boolean isHeld() {
        return wrappedSession.isHeld();
    }

    @Override
    public boolean isMerged() {
        return wrappedSession.isMerged();
    }

    @Override
    public void sendDtmf(String tone) {
        wrappedSession.sendDtmf(tone);
    }

    @Override
    public void configure(String remoteNumber, boolean isOnnet, int audioCodecId, boolean useOutboundProxy, long startTime) {
        wrappedSession.configure(remoteNumber, isOnnet, audioCodecId, useOutboundProxy, startTime);
    }

    @Override
    public Set<Media> getMedia() {
        return wrappedSession.getMedia();
    }

    @Override
    public void hold() {
        wrappedSession.hold();
    }

    @Override
    public boolean isMuted() {
        return wrappedSession.isMuted();
    }

    @Override
    public void addMedia(Media... media) {
        wrappedSession.addMedia(media);
    }

    @Override
    public void addMedia(Media firstMedia, Media... media) {
        wrappedSession.addMedia(firstMedia, media);
    }

    public void removeMedia(Media firstMedia, Media... media) {
        wrappedSession.removeMedia(firstMedia, media);
    }

    public void addMedia(Media media) {
        wrappedSession.addMedia(media);
    }

    public void removeMedia(Media media) {
        wrappedSession.removeMedia(media);
    }

    public long getSessionId() {
        return wrappedSession.getSessionId();
    }

    public IM800CallVideoController getVideoController() {
        return wrappedSession.getVideoController();
    }

    /**
     * Delegates, so logs show the wrapped session rather than the wrapper.
     */
    public String toString(){
        return wrappedSession.toString();
    }

    /**
     * Equality is by call ID alone, against any InternalCallSession. A wrapper therefore equals
     * its own wrapped session, and it stays equal across replaceSession when the call ID is
     * unchanged. A null call ID here throws NullPointerException.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof InternalCallSession)) {
            return false;
        }

        InternalCallSession sess = (InternalCallSession) obj;

        return getCallId().equals(sess.getCallId());
    }

    /**
     * The hash follows the current wrapped session's call ID. It changes if replaceSession swaps
     * in a session with another ID.
     */
    public int hashCode() {
        return getCallId().hashCode();
    }
}
