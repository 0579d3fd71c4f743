/*
 * Ends the local session for the event's group when a room notification arrives, then returns the
 * same event. Before anything is ended, the event is rejected if it belongs to an older session or
 * if the user's session in that room is active.
 */
package com.m800.sdk.conference.internal.usecase.event.notification;

import com.m800.sdk.conference.internal.ConferenceSessionInternal;
import com.m800.sdk.conference.internal.ConferenceSessionManager;
import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.event.notification.NotificationEvent;
import com.m800.sdk.conference.internal.usecase.InteractorDependenciesProvider;

public class CallHandledInteractor<Event extends NotificationEvent> extends NotificationEventInteractor<Event, Event> {
    private ConferenceSessionManager conferenceSessionManager;
    private NotificationEventHelper notificationEventHelper;

    public CallHandledInteractor(InteractorDependenciesProvider dependenciesProvider) {
        super(dependenciesProvider);
        this.notificationEventHelper = dependenciesProvider.getNotificationEventHelper();
        this.conferenceSessionManager = dependenciesProvider.getSessionManager();
    }

    @Override
    protected Event handleEvent(Event notificationEvent) throws M800ConferenceException {
        // Both checks throw M800ConferenceException before terminate() is reached. A session that
        // is still active is therefore never ended here; only an existing inactive session is.
        notificationEventHelper.checkNotOldEvent(notificationEvent);
        notificationEventHelper.checkNotJoined(notificationEvent);

        ConferenceSessionInternal session = conferenceSessionManager.getSession(notificationEvent.getGroupId());
        // With no session for the room there is no call to end, and the event is returned as is.
        if (session != null) {
            session.terminate();
        }

        return notificationEvent;
    }
}
