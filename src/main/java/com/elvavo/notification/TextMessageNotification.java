/*
 * Exposes a text-message notification's stored text as its message body and marks its content type
 * as normal.
 */
package com.elvavo.notification;

import com.elvavo.chat.message.IM800Message;

public class TextMessageNotification extends IMNotification {
	public TextMessageNotification(DefaultElvavoNotification notification) {
		super(notification);
	}
	
	public String getBody() {
		// Reads the text through the wrapped notification's string attribute lookup.
		return notification.getStringAttribute("message", "msg");
	}

	@Override
	public String genMessageBody() {
		return getBody();
	}

	@Override
	public IM800Message.MessageContentType getMessageType() {
		return IM800Message.MessageContentType.normal;
	}
}
