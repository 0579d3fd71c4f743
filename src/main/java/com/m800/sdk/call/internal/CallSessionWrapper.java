/*
 * Forwards every session call to an inner session that replaceSession can swap, so holders keep
 * the same object while the session under it changes. Each forwarding method reads the inner field
 * at call time, so after a swap every call, including listener and media access, goes to the new
 * session. Equality and hash come from the call id of whichever session is current, not from the
 * wrapper itself.
 */
package com.m800.sdk.call.internal;

import com.m800.sdk.call.IM800CallControl;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.IM800CallVideoController;

import java.util.Date;
import java.util.Set;

public class CallSessionWrapper implements InternalCallSession {
    /**
     * Protected, so subclasses can read or reassign it; no forwarding method caches it.
     */
    protected InternalCallSession wrappedSession;

    /**
     * The session is stored as given; if it is null, the first forwarded call throws
     * NullPointerException.
     */
    public CallSessionWrapper(InternalCallSession session) {
        wrappedSession = session;
    }

    /**
     * The incoming session copies the current one's state before the field is reassigned, so it is
     * given the old session and not itself. Listeners are not moved here. A null argument throws
     * before the wrapper changes.
     */
    public void replaceSession(InternalCallSession newCallSession){
        newCallSession.copyStateFrom(wrappedSession);
        wrappedSession = newCallSession;
    }

    /**
     * Returns the current inner session; a reference kept by a caller still points to the old
     * session after a later replaceSession.
     */
    public InternalCallSession getWrappedSession() {
        return wrappedSession;
    }

    /**
     * The ICE flag is passed through unchanged.
     */
    public void dial(boolean iceEnabled){
        wrappedSession.dial(iceEnabled);
    }

    /**
     * Forwards to the wrapped session. In contrast, replaceSession calls copyStateFrom on the
     * incoming session.
     */
    @Override
    public void copyStateFrom(InternalCallSession session) {
        wrappedSession.copyStateFrom(session);
    }

    /**
     * The wrapper keeps no listeners of its own, so this is the current inner session's set.
     */
    public Set<Listener> getListeners(){
        return wrappedSession.getListeners();
    }

    public Set<MediaListener> getMediaListeners(){
        return wrappedSession.getMediaListeners();
    }

    public boolean isEnded(){
        return wrappedSession.isEnded();
    }

    public void terminate(){
        wrappedSession.terminate();
    }

    public void setReconciled(boolean reconciled){
        wrappedSession.setReconciled(reconciled);
    }

    public boolean isReconciled(){
        return wrappedSession.isReconciled();
    }

    public void setForceHeld(boolean hold){
        wrappedSession.setForceHeld(hold);
    }

    public boolean hasVideo(){
        return wrappedSession.hasVideo();
    }

    @Override
    public void setSessionActive(boolean active) {
        wrappedSession.setSessionActive(active);
    }

    @Override
    public boolean isSessionActive() {
        return wrappedSession.isSessionActive();
    }

    public String getTag(){
        return wrappedSession.getTag();
    }

    /**
     * Registers on the current inner session only, so a listener added before a swap sits on the
     * session that was replaced.
     */
    public void addListener(Listener listener) {
        wrappedSession.addListener(listener);
    }

    public void removeListener(Listener listener) {
        wrappedSession.removeListener(listener);
    }

    /**
     * Like addListener, the media listener goes to the current inner session only.
     */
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

    public int getTerminateCode() {
        return wrappedSession.getTerminateCode();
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

    public boolean isMuted() {
        return wrappedSession.isMuted();
    }

    public boolean isSpeakerOn() {
        return wrappedSession.isSpeakerOn();
    }

    public void hangUp() {
        wrappedSession.hangUp();
    }

    /**
     * The returned flag is whatever the inner session reports; the wrapper keeps no hold state.
     */
    @Override
    public boolean toggleHold() {
        return wrappedSession.toggleHold();
    }

    public void setOnHold(boolean onHold) {
        wrappedSession.setOnHold(onHold);
    }

    @Override
    public boolean toggleMute() {
        return wrappedSession.toggleMute();
    }

    @Override
    public boolean toggleSpeaker() {
        return wrappedSession.toggleSpeaker();
    }

    @Override
    public void sendDtmf(String tone) {
        wrappedSession.sendDtmf(tone);
    }

    @Override
    public void startFilePlayback(String filePath, boolean separateAudioDevice, int repeatCount, boolean mixWithMicrophone, long receiverHandle) {
        wrappedSession.startFilePlayback(filePath, separateAudioDevice, repeatCount, mixWithMicrophone, receiverHandle);
    }

    @Override
    public Set<Media> getMedia() {
        return wrappedSession.getMedia();
    }

    @Override
    public void answer() {
        wrappedSession.answer();
    }

    @Override
    public boolean isAnswered() {
        return wrappedSession.isAnswered();
    }

    @Override
    public void setMedia(Media... media) {
        wrappedSession.setMedia(media);
    }

    @Override
    public void addMedia(Media firstMedia, Media... media) {
        wrappedSession.addMedia(firstMedia, media);
    }

    public void removeMedia(Media firstMedia, Media... media) {
        wrappedSession.removeMedia(firstMedia, media);
    }

    public void acceptMediaOffer(Media media) {
        wrappedSession.acceptMediaOffer(media);
    }

    public void rejectMediaOffer(Media media) {
        wrappedSession.rejectMediaOffer(media);
    }

    public long getDuration() {
        return wrappedSession.getDuration();
    }

    public IM800CallVideoController getVideoController() {
        return wrappedSession.getVideoController();
    }

    /**
     * Prints exactly as the inner session does, so log lines do not show that a wrapper is
     * involved.
     */
    public String toString(){
        return wrappedSession.toString();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Accepts any InternalCallSession, so a wrapper can equal a bare session, including its
        // own inner one.
        if (!(obj instanceof InternalCallSession)) {
            return false;
        }

        InternalCallSession sess = (InternalCallSession) obj;

        // Matches by call id only: a wrapper around a session with id "a" equals any other session
        // whose id is "a". A null call id on this side throws here.
        return getCallId().equals(sess.getCallId());
    }

    public int hashCode() {
        // Agrees with equals by hashing the same call id. A swap to a session with a different id
        // changes this hash, which matters if the wrapper is a key in a hash map or set.
        return getCallId().hashCode();
    }
}
