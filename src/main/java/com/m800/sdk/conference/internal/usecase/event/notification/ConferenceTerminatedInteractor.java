/*
 * Ends a conference locally when the server reports it over. The room's session is terminated when
 * the event's session id matches. In every accepted case the room is dropped from the ongoing-room
 * store and its SBC info is set to null. A mismatching id raises an old-event exception and leaves
 * the session, store and SBC info untouched. The handled event is returned unchanged.
 */
package com.m800.sdk.conference.internal.usecase.event.notification;

import com.m800.sdk.conference.internal.ConferenceSessionInternal;
import com.m800.sdk.conference.internal.ConferenceSessionManager;
import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.OnGoingConferenceRoomStore;
import com.m800.sdk.conference.internal.SbcInfoManager;
import com.m800.sdk.conference.internal.event.notification.ConferenceTerminatedEvent;
import com.m800.sdk.conference.internal.usecase.InteractorDependenciesProvider;

/**
 * Handling CONFERENCE_TERMINATED
 */
public class ConferenceTerminatedInteractor extends NotificationEventInteractor<ConferenceTerminatedEvent, ConferenceTerminatedEvent> {
    private ConferenceSessionManager conferenceSessionManager;
    private OnGoingConferenceRoomStore onGoingConferenceRoomStore;
    private SbcInfoManager sbcInfoManager;

    public ConferenceTerminatedInteractor(InteractorDependenciesProvider dependenciesProvider) {
        super(dependenciesProvider);
        this.conferenceSessionManager = dependenciesProvider.getSessionManager();
        this.onGoingConferenceRoomStore = dependenciesProvider.getOnGoingRoomStore();
        this.sbcInfoManager = dependenciesProvider.getSbcInfoManager();
    }

    @Override
    protected ConferenceTerminatedEvent handleEvent(ConferenceTerminatedEvent notificationEvent) throws M800ConferenceException {
        // The group id doubles as the room JID for the cleanup calls below.
        ConferenceSessionInternal session = conferenceSessionManager.getSession(notificationEvent.getGroupId());
        String roomJID = notificationEvent.getGroupId();
        if (session != null) {
            //Terminate the session unless the session id in the event differs from that in the session.
            if (notificationEvent.getSessionId() == null || session.getConferenceSessionId() == null
                    || session.getConferenceSessionId().equals(notificationEvent.getSessionId())) {
                session.terminate();
                removeConference(roomJID);
            }
            else {
                // Reached only when both ids are non-null and differ, e.g. session id A against
                // event id B. In that case the event is treated as old rather than as ending the
                // current conference.
                throw exceptionFactory.createOldEventException(notificationEvent);
            }
        } else {
            //Clean up
            removeConference(roomJID);
        }

        return notificationEvent;
    }

    /**
     * Shared cleanup for the matched-session and no-session paths. The room leaves the ongoing
     * store and its SBC info is set to null; the session manager is not touched here.
     */
    private void removeConference(String roomJID) {
        onGoingConferenceRoomStore.removeRoom(roomJID);
        sbcInfoManager.setSbcInfo(roomJID, null);
    }
}
