/*
 * Conference variant of the call notification. The call id comes from sessionId or session, a
 * thread comes from thread or g, and the message type is always call, never push.
 */
package com.elvavo.notification;

import com.elvavo.chat.message.IM800Message;

public class ConferenceCallNotification extends CallNotification {
    public ConferenceCallNotification(final DefaultElvavoNotification notification) {
        super(notification);
    }

    public String getThread() {
        return notification.getStringAttribute("thread", "g");
    }

    public String getCallId() {
        return notification.getStringAttribute("sessionId", "session");
    }

	@Override
	public IM800Message.MessageContentType getMessageType() {
		return IM800Message.MessageContentType.call;
	}
}
