/*
 * Text-message notification for ephemeral content. It exposes the data, cid and ttl attributes,
 * reports ephemeral content, and generates no body.
 */
package com.elvavo.notification;

import com.elvavo.chat.message.IM800Message;

public class EphemeralNotification extends TextMessageNotification
{
	public EphemeralNotification(DefaultElvavoNotification notification)
	{
		super(notification);
	}
	
	public String getData() {
		return notification.getStringAttribute("data", null);
	}
	
	public String getCid() {
		return notification.getStringAttribute("cid", null);
	}

	public int getTTL() {
		// A missing ttl reads as 0.
		return notification.getIntAttribute("ttl", null, 0);
	}
	
	@Override
	public IM800Message.MessageContentType getMessageType()
	{
		return IM800Message.MessageContentType.ephemeral;
	}

	@Override
	public String genMessageBody()
	{
		// Overrides the inherited body with null.
		return null;
	}
}
