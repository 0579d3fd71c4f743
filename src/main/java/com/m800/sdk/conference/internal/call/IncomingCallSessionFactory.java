/*
 * Builds sessions for conference invitations shown as incoming calls. The dummy factory supplies
 * an engine session around an EmptyCall, and this factory wraps it in an
 * IncomingConferenceCallSession that keeps the region and takes its join and decline interactors
 * from the interactors factory. The event center and main-thread executor are passed through to
 * the session for termination notices.
 */
package com.m800.sdk.conference.internal.call;

import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.internal.InternalCallSession;
import com.m800.sdk.conference.internal.event.ConferenceEventCenter;
import com.m800.sdk.conference.internal.factory.InteractorsFactory;
import com.m800.sdk.conference.internal.util.Logger;
import com.m800.sdk.conference.internal.util.MainThreadExecutor;

import java.util.Set;

/**
 * The raw CallSessionFactory type is used here, so createSession accepts an untyped Set.
 */
public class IncomingCallSessionFactory implements CallSessionFactory {
    private DummyOutgoingCallSessionFactory dummyFactory;
    private ConferenceEventCenter eventCenter;
    private MainThreadExecutor mainThreadExecutor;
    private Logger logger;
    private InteractorsFactory interactorsFactory;

    public IncomingCallSessionFactory(DummyOutgoingCallSessionFactory dummyFactory,
                                      ConferenceEventCenter eventCenter,
                                      MainThreadExecutor mainThreadExecutor,
                                      Logger logger,
                                      InteractorsFactory interactorsFactory) {
        this.dummyFactory = dummyFactory;
        this.eventCenter = eventCenter;
        this.logger = logger;
        this.interactorsFactory = interactorsFactory;
        this.mainThreadExecutor = mainThreadExecutor;
    }

    /**
     * The engine session is a dummy around an EmptyCall; the conference behaviour lives in the
     * wrapper. The region is later sent with a decline.
     */
    public IncomingConferenceCallSession createIncomingSession(String conferenceId, String region, Set<IM800CallSession.Media> mediaSet) {
        // The dummy factory ignores conferenceId and region; only mediaSet affects the engine
        // session.
        InternalCallSession callSession = dummyFactory.createSession(conferenceId, region, mediaSet);
        return new IncomingConferenceCallSession(callSession, conferenceId, region, logger, eventCenter, interactorsFactory, mainThreadExecutor);
    }

    /**
     * Generic entry point; the raw Set is passed on unchecked as a media set, and the result is
     * still an IncomingConferenceCallSession.
     */
    @Override
    public InternalCallSession createSession(String conferenceId, String region, Set medias) {
        return createIncomingSession(conferenceId, region, medias);
    }
}
