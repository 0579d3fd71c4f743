/*
 * perform always clears the SBC info stored under the conference id first. Only when a session
 * exists for that id and is not active does it detach that session from the call state listener
 * and the event center and remove it from the session manager. An active session stays registered,
 * so declining while a conference runs only drops the SBC info. The region is written only to the
 * log.
 */
package com.m800.sdk.conference.internal.usecase;

import com.m800.sdk.conference.internal.ConferenceSessionManager;
import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.SbcInfoManager;
import com.m800.sdk.conference.internal.call.InternalCallSessionStateListener;
import com.m800.sdk.conference.internal.ConferenceSessionInternal;
import com.m800.sdk.conference.internal.event.ConferenceEventCenter;

/**
 * Declines a conference invitation: the invitation's session and its SBC info are dropped, so
 * the room can be invited to again.
 */
public class DeclineInvitationInteractor extends ConferenceInteractor<DeclineInvitationInteractor.Param, Void> {

    private static final String TAG = DeclineInvitationInteractor.class.getSimpleName();

    private ConferenceSessionManager sessionManager;
    private SbcInfoManager sbcInfoManager;
    private InternalCallSessionStateListener callStateListener;
    private ConferenceEventCenter eventCenter;

    public DeclineInvitationInteractor(InteractorDependenciesProvider provider) {
        super(provider);
        sessionManager = provider.getSessionManager();
        sbcInfoManager = provider.getSbcInfoManager();
        callStateListener = provider.getCallSessionStateListener();
        eventCenter = provider.getEventCenter();
    }

    @Override
    protected Void perform(Param param) throws M800ConferenceException {
        logger.logInfo(TAG, "decline invitation of " + param.conferenceId + " region:" + param.region);
        // Cleared before the session check, so this happens even when no session exists for the
        // id.
        sbcInfoManager.setSbcInfo(param.conferenceId, null);
        ConferenceSessionInternal session = sessionManager.getSession(param.conferenceId);
        if (session != null && !session.isActive()) {
            callStateListener.removeSession(session);
            eventCenter.removeListener(session);
            sessionManager.removeSession(param.conferenceId);
        }
        return null;
    }

    public static class Param {
        private final String region;
        private final String conferenceId;

        /**
         * Region comes before the conference id; both are strings, so swapped arguments are not
         * caught by the compiler.
         */
        public Param(String region, String conferenceId) {
            this.region = region;
            this.conferenceId = conferenceId;
        }
    }
}
