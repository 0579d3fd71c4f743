/*
 * Turns a conference invitation into a call session. Answering sends one join request through the
 * join interactor. Hanging up sends a decline with the stored region and conference id, then
 * terminates locally. Once terminated, hanging up sends nothing further.
 */
package com.m800.sdk.conference.internal.call;

import com.m800.sdk.call.internal.InternalCallSession;
import com.m800.sdk.conference.internal.event.ConferenceEventCenter;
import com.m800.sdk.conference.internal.factory.InteractorsFactory;
import com.m800.sdk.conference.internal.usecase.DeclineInvitationInteractor;
import com.m800.sdk.conference.internal.usecase.JoinConferenceInteractor;
import com.m800.sdk.conference.internal.util.Logger;
import com.m800.sdk.conference.internal.util.MainThreadExecutor;

/**
 * A conference invitation shown as an incoming call: answer() joins, hangUp() declines on the
 * server, and terminate() only ends it locally.
 */
public class IncomingConferenceCallSession extends PreJoinConferenceCallSession {
    private DeclineInvitationInteractor declineInteractor;
    private JoinConferenceInteractor joinInteractor;
    private String region;
    /**
     * Set on the first answer() and never cleared, so it also serves as the answered flag.
     */
    private boolean joinRequested = false;

    public IncomingConferenceCallSession(InternalCallSession callSession,
                                         String conferenceId,
                                         String region,
                                         Logger logger,
                                         ConferenceEventCenter eventCenter,
                                         InteractorsFactory interactorsFactory,
                                         MainThreadExecutor mainThreadExecutor) {
        super(callSession, conferenceId, logger, eventCenter, mainThreadExecutor);
        declineInteractor = interactorsFactory.createDeclineInvitationInteractor();
        joinInteractor = interactorsFactory.createJoinConferenceInteractor();
        this.region = region;
    }

    @Override
    protected void joinConference() {
        // Sends at most one join request per session; later answer() calls do nothing.
        if (!joinRequested) {
            joinRequested = true;
            // The second argument is null, so no callback runs when the join result arrives.
            joinInteractor.execute(conferenceId, null);
        }
    }

    @Override
    public boolean isAnswered() {
        // Reports answered as soon as a join was requested, not when the server confirms it.
        return joinRequested;
    }

    @Override
    protected void declineCall() {
        // After terminate() has run, hang-up sends no decline, so a local end followed by a
        // hang-up never declines on the server.
        if (!isTerminated()) {
            declineInteractor.execute(new DeclineInvitationInteractor.Param(region, conferenceId), null);
            // Goes through PreJoinConferenceCallSession.declineCall to terminateCall, which marks
            // the session terminated and notifies listeners.
            super.declineCall();
        }
    }
}
