package com.m800.sdk.conference.internal.service.notification;

import com.m800.sdk.conference.internal.SbcInfo;
import com.m800.sdk.conference.internal.event.ConferenceEvent;
import com.m800.sdk.conference.internal.event.notification.IncomingInvitationEvent;
import com.m800.sdk.notification.M800PushNotification;
import com.elvavo.notification.ElvavoPushNotificationType;

import java.util.Map;

/**
 * An invitation also names the conference's SBC ("address", "port", "protocol") and its region,
 * as the ongoing conference push does. The region and the session id go into the SBC info, as
 * for a join.
 */
public class IncomingInvitationEventMapper extends NotificationEventMapper {

    @Override
    public ConferenceEvent toConferenceEvent(M800PushNotification notification) {
        if (!isType(notification, ElvavoPushNotificationType.IncomingConferenceCall)) {
            return null;
        }
        Map<String, String> payload = notification.getPayload();
        String sessionId = getSessionId(notification);

        int port = 0;
        try {
            port = Integer.parseInt(payload.get("port"));
        } catch (NumberFormatException e) {
            // No port: the allocation keeps 0
        }

        SbcInfo sbcInfo = new SbcInfo.Builder()
                .setRegion(payload.get("region"))
                .setSessionId(sessionId)
                .addAllAllocations(payload.get("address"), port, payload.get("protocol"))
                .build();
        return new IncomingInvitationEvent(getGroupId(notification), sessionId, sbcInfo, getMedia(notification));
    }
}
