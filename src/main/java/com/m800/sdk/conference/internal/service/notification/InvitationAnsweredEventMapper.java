/*
 * Turns an AnsweredConferenceCall push into an InvitationAnsweredEvent carrying the payload's
 * group and session ids. Any other title, or a payload without a group, gives null.
 */
package com.m800.sdk.conference.internal.service.notification;

import com.m800.sdk.conference.internal.event.ConferenceEvent;
import com.m800.sdk.conference.internal.event.notification.InvitationAnsweredEvent;
import com.m800.sdk.notification.M800PushNotification;
import com.elvavo.notification.ElvavoPushNotificationType;

public class InvitationAnsweredEventMapper extends NotificationEventMapper {

    @Override
    public ConferenceEvent toConferenceEvent(M800PushNotification notification) {
        if (!isType(notification, ElvavoPushNotificationType.AnsweredConferenceCall)) {
            return null;
        }
        // The session id can be null here, because isType checks only the group id.
        return new InvitationAnsweredEvent(getGroupId(notification), getSessionId(notification));
    }
}
