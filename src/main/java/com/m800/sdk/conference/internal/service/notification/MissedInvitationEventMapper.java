/*
 * Turns a MissedConferenceCall push into a MissedInvitationEvent carrying the payload's group and
 * session ids. Any other title, or a payload without a group, gives null.
 */
package com.m800.sdk.conference.internal.service.notification;

import com.m800.sdk.conference.internal.event.ConferenceEvent;
import com.m800.sdk.conference.internal.event.notification.MissedInvitationEvent;
import com.m800.sdk.notification.M800PushNotification;
import com.elvavo.notification.ElvavoPushNotificationType;

public class MissedInvitationEventMapper extends NotificationEventMapper {

    @Override
    public ConferenceEvent toConferenceEvent(M800PushNotification notification) {
        if (!isType(notification, ElvavoPushNotificationType.MissedConferenceCall)) {
            return null;
        }
        // The session id can be null here, because isType checks only the group id.
        return new MissedInvitationEvent(getGroupId(notification), getSessionId(notification));
    }
}
