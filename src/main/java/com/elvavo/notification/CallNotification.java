/*
 * Reads call details from a notification's attributes. Each getter tries a short key first and
 * then a longer name, for example "c" then "callId". Values are parsed on every call, with
 * defaults for missing or malformed input: media falls back to audio, call type to on-net,
 * duration to 0 and status code to -1. getMessageType reports incoming and answered calls, social
 * or not, as push content and every other type as call content.
 */
package com.elvavo.notification;

import com.m800.sdk.call.M800CallMedia;
import com.m800.sdk.call.M800CallType;
import com.elvavo.chat.message.IM800Message;

public class CallNotification extends DefaultNotificationWrapper {

    public CallNotification(final DefaultElvavoNotification notification) {
        super(notification);
    }

    public String getCallId() {
        return notification.getStringAttribute("c", "callId");
    }

    public String getCaller() {
        return notification.getStringAttribute("f", "caller");
    }

    public M800CallMedia getMedia() {
        final String strMedia = notification.getStringAttribute("m", "media");

        if (strMedia != null) {
            boolean hasAudio = false;
            boolean hasVideo = false;
            // The pipe is escaped because split takes a regex. Tokens are matched ignoring case
            // and unknown ones are skipped, so "audio|VIDEO" gives AUDIO_VIDEO and "video" gives
            // VIDEO.
            for (String s : strMedia.split("\\|")) {
                if ("audio".equalsIgnoreCase(s)) {
                    hasAudio = true;
                } else if ("video".equalsIgnoreCase(s)) {
                    hasVideo = true;
                }
            }

            if (hasAudio && hasVideo) {
                return M800CallMedia.AUDIO_VIDEO;
            } else if (hasAudio) {
                return M800CallMedia.AUDIO;
            } else if (hasVideo) {
                return M800CallMedia.VIDEO;
            }
        }

        // Reached when the attribute is missing or holds no audio or video token, for example
        // "text".
        return M800CallMedia.AUDIO;
    }

    public String getCallee() {
        return notification.getStringAttribute("e", "callee");
    }

    public long getDuration() {
        return notification.getLongAttribute("d", "duration", 0L);
    }

    public String getRecordId() {
        return notification.getStringAttribute("r", "recordId");
    }

    public String getStanzaId() {
        return notification.getStringAttribute("id", null);
    }

    public int getStatusCode() {
        return notification.getIntAttribute("s", "statusCode", -1);
    }

    public M800CallType getCallType() {
        final String strType = notification.getStringAttribute("ty", "type");
        // A missing attribute and a null result from parse both end up as ONNET.
        M800CallType callType = strType == null ? null : M800CallType.parse(strType);
        return callType == null ? M800CallType.ONNET : callType;
    }

    @Override
    public String genMessageBody() {
        return notification.genMessageBody();
    }

    @Override
    public IM800Message.MessageContentType getMessageType() {
        final ElvavoPushNotificationType type = getNotificationType();

        if (type == ElvavoPushNotificationType.IncomingCall
                || type == ElvavoPushNotificationType.IncomingCallSocial
                || type == ElvavoPushNotificationType.AnsweredCall
                || type == ElvavoPushNotificationType.AnsweredCallSocial) {
            return IM800Message.MessageContentType.push;
        }

        return IM800Message.MessageContentType.call;
    }
}
