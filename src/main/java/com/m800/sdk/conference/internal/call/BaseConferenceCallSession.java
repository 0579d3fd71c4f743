/*
 * Conference sessions are presented to the call layer as ordinary call sessions that wrap an
 * engine session. Both the call id and the remote number report the conference id. Answer, hang-up
 * and terminate are final and pass to three abstract hooks that subclasses fill in. Hold is not
 * offered.
 */
package com.m800.sdk.conference.internal.call;

import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.internal.CallSessionWrapper;
import com.m800.sdk.call.internal.InternalCallSession;
import com.m800.sdk.conference.internal.util.Logger;

public abstract class BaseConferenceCallSession extends CallSessionWrapper {

    protected Logger logger;
    public String conferenceId;

    public BaseConferenceCallSession(InternalCallSession callSession, String conferenceId, Logger logger) {
        super(callSession);
        this.conferenceId = conferenceId;
        this.logger = logger;
    }

    @Override
    public String getCallId() {
        return conferenceId;
    }

    @Override
    public String getRemoteNumber() {
        return conferenceId;
    }

    @Override
    public final void answer() {
        joinConference();
    }

    @Override
    public final void hangUp() {
        declineCall();
    }

    @Override
    public final void terminate() {
        terminateCall();
    }

    @Override
    public void setMedia(IM800CallSession.Media... media) {
        new UnsupportedOperationException("Media cannot be changed in conference");
    }

    @Override
    public void addMedia(IM800CallSession.Media media, IM800CallSession.Media... medias) {
        new UnsupportedOperationException("Media cannot be changed in conference");
    }

    @Override
    public void removeMedia(IM800CallSession.Media media, IM800CallSession.Media... medias) {
        new UnsupportedOperationException("Media cannot be changed in conference");
    }

    @Override
    public boolean toggleHold() {
        return false;
    }

    protected abstract void joinConference();

    protected abstract void declineCall();

    protected abstract void terminateCall();
}
