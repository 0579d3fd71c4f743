/*
 * Cleans up after the user leaves a conference session. It clears the stored SBC info for the
 * conference id by setting it to null every time. Only when the manager holds a session for that
 * id and the session reports itself ended does it stop the call engine and detach the session. A
 * session that has not ended keeps all its registrations.
 */
package com.m800.sdk.conference.internal.usecase.event;

import com.m800.sdk.conference.internal.ConferenceSessionInternal;
import com.m800.sdk.conference.internal.ConferenceSessionManager;
import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.SbcInfoManager;
import com.m800.sdk.conference.internal.call.CallManager;
import com.m800.sdk.conference.internal.call.InternalCallSessionStateListener;
import com.m800.sdk.conference.internal.event.ConferenceEventCenter;
import com.m800.sdk.conference.internal.event.UserLeftConferenceSessionEvent;
import com.m800.sdk.conference.internal.usecase.InteractorDependenciesProvider;

public class UserLeftConferenceSessionInteractor extends EventInteractor<UserLeftConferenceSessionEvent, Void> {

    private SbcInfoManager sbcInfoManager;
    private ConferenceSessionManager conferenceSessionManager;
    private InternalCallSessionStateListener callStateListener;
    private ConferenceEventCenter eventCenter;
    private CallManager callManager;

    public UserLeftConferenceSessionInteractor(InteractorDependenciesProvider provider) {
        super(provider);
        this.sbcInfoManager = provider.getSbcInfoManager();
        this.conferenceSessionManager = provider.getSessionManager();
        this.callStateListener = provider.getCallSessionStateListener();
        this.eventCenter = provider.getEventCenter();
        this.callManager = provider.getCallManager();
    }

    @Override
    protected Void handleEvent(UserLeftConferenceSessionEvent event)
            throws M800ConferenceException {
        String conferenceId = event.getConferenceId();
        // Runs before the session check, so it happens even when no session exists or the session
        // has not ended.
        sbcInfoManager.setSbcInfo(conferenceId, null);
        ConferenceSessionInternal session = conferenceSessionManager.getSession(conferenceId);
        // Teardown happens only for a session that has ended. The engine is stopped first, then
        // the session is detached from the call state listener and event center, and finally
        // removed from the manager.
        if (session != null && session.isEnded()) {
            callManager.stopEngine();

            callStateListener.removeSession(session);

            eventCenter.removeListener(session);

            // Removal from the manager comes last, after the engine stop and the listener
            // removals.
            conferenceSessionManager.removeSession(conferenceId);
        }

        return null;
    }
}
