/*
 * Builds sessions for conferences the user has already joined. An EmptyCall-based engine session
 * from the dummy factory is wrapped in a JoinedConferenceCallSession that gets the conference id,
 * logger, event center and executor.
 */
package com.m800.sdk.conference.internal.call;

import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.internal.InternalCallSession;
import com.m800.sdk.conference.internal.event.ConferenceEventCenter;
import com.m800.sdk.conference.internal.util.Logger;
import com.m800.sdk.conference.internal.util.MainThreadExecutor;

import java.util.Set;

/**
 * Raw factory for conferences already joined; same dummy-backed wrapping as the incoming factory,
 * but the region is not passed to the session.
 */
public class JoinedCallSessionFactory implements CallSessionFactory {
    private DummyOutgoingCallSessionFactory dummyFactory;
    private ConferenceEventCenter eventCenter;
    private MainThreadExecutor mainThreadExecutor;
    private Logger logger;

    public JoinedCallSessionFactory(DummyOutgoingCallSessionFactory dummyFactory,
                                    ConferenceEventCenter eventCenter,
                                    MainThreadExecutor mainThreadExecutor,
                                    Logger logger) {
        this.dummyFactory = dummyFactory;
        this.eventCenter = eventCenter;
        this.logger = logger;
        this.mainThreadExecutor = mainThreadExecutor;
    }

    public JoinedConferenceCallSession createJoinedSession(String conferenceId, String region, Set<IM800CallSession.Media> mediaSet) {
        // Region reaches only the dummy factory, which ignores it; a joined session never
        // declines, so it needs no region.
        InternalCallSession callSession = dummyFactory.createSession(conferenceId, region, mediaSet);
        return new JoinedConferenceCallSession(callSession, conferenceId, logger, eventCenter, mainThreadExecutor);
    }

    /**
     * Raw-typed generic entry point; the untyped Set is passed on as a media set.
     */
    @Override
    public InternalCallSession createSession(String conferenceId, String region, Set medias) {
        return createJoinedSession(conferenceId, region, medias);
    }
}
