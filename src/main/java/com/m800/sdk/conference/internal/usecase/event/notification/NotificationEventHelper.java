package com.m800.sdk.conference.internal.usecase.event.notification;

import com.m800.sdk.conference.R;
import com.m800.sdk.conference.internal.ConferenceSessionInternal;
import com.m800.sdk.conference.internal.ConferenceSessionManager;
import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.event.notification.NotificationEvent;
import com.m800.sdk.conference.internal.factory.ConferenceExceptionFactory;

/**
 * UseCase helper for NotificationEvent
 */

public class NotificationEventHelper {
    private ConferenceSessionManager conferenceSessionManager;
    private ConferenceExceptionFactory conferenceExceptionFactory;

    public NotificationEventHelper(ConferenceSessionManager conferenceSessionManager, ConferenceExceptionFactory conferenceExceptionFactory) {
        this.conferenceSessionManager = conferenceSessionManager;
        this.conferenceExceptionFactory = conferenceExceptionFactory;
    }

    /**
     * Rejects an event whose session id differs from the local session's conference session id.
     * If the event's id is null while the session has one, this also fails. If the session has no
     * session id, any event passes.
     */
    public void checkNotOldEvent(NotificationEvent notificationEvent) throws M800ConferenceException {
        ConferenceSessionInternal session = conferenceSessionManager.getSession(notificationEvent.getGroupId());
        if (session != null && session.getConferenceSessionId() != null && !session.getConferenceSessionId().equals(notificationEvent.getSessionId())) {
            throw conferenceExceptionFactory.createOldEventException(notificationEvent);
        }
    }

    /**
     * Fails when the local session for the room is already active. A missing or inactive session
     * passes.
     */
    public void checkNotJoined(NotificationEvent notificationEvent) throws M800ConferenceException {
        ConferenceSessionInternal session = conferenceSessionManager.getSession(notificationEvent.getGroupId());
        if (session != null && session.isActive()) {
            throw conferenceExceptionFactory.createException(3020, R.string.error_has_joined_already);
        }
    }
}
