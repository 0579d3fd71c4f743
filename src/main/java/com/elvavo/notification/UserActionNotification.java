package com.elvavo.notification;

import com.elvavo.chat.message.IM800Message;

/**
 * User action notification including user profile and user preferences update notifications
 */

public class UserActionNotification extends DefaultNotificationWrapper {
	public UserActionNotification(DefaultElvavoNotification notification) {
		super(notification);
	}

	/**
	 * Typed as push, so it is not treated as normal chat content.
	 */
	@Override
	public IM800Message.MessageContentType getMessageType() {
		return IM800Message.MessageContentType.push;
	}

	@Override
	public String genMessageBody() {
		return null;
	}
}
