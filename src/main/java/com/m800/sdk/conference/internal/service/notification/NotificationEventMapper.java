package com.m800.sdk.conference.internal.service.notification;

import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.conference.internal.event.ConferenceEvent;
import com.m800.sdk.notification.M800PushNotification;
import com.elvavo.notification.ElvavoPushNotificationType;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Maps one type of conference push notification to its event. A notification of any other type,
 * or one without the group, gives null. The payload names the group by "thread" or "g" and the
 * session by "sessionId" or "session", as the conference call notifications read them.
 */
public abstract class NotificationEventMapper {

    public abstract ConferenceEvent toConferenceEvent(M800PushNotification notification);

    protected static boolean isType(M800PushNotification notification, ElvavoPushNotificationType type) {
        String title = notification.getTitle();
        return title != null && ElvavoPushNotificationType.fromString(title) == type
                && notification.getPayload() != null && getGroupId(notification) != null;
    }

    protected static String getGroupId(M800PushNotification notification) {
        return getValue(notification.getPayload(), "thread", "g");
    }

    protected static String getSessionId(M800PushNotification notification) {
        return getValue(notification.getPayload(), "sessionId", "session");
    }

    /**
     * "audio|video" gives audio and video; anything else, or no value, audio only.
     */
    protected static Set<IM800CallSession.Media> getMedia(M800PushNotification notification) {
        String media = getValue(notification.getPayload(), "m", "media");
        if (media != null && media.toLowerCase().contains("video")) {
            return EnumSet.of(IM800CallSession.Media.AUDIO, IM800CallSession.Media.VIDEO);
        }
        return EnumSet.of(IM800CallSession.Media.AUDIO);
    }

    protected static String getValue(Map<String, String> payload, String key, String alias) {
        String value = payload.get(key);
        return value != null ? value : payload.get(alias);
    }
}
