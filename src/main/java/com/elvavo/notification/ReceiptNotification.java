/*
 * IM notification for a receipt. It reports normal content, produces no body, and takes its stanza
 * id from orig_id.
 */
package com.elvavo.notification;

import com.elvavo.chat.message.IM800Message;

public class ReceiptNotification extends IMNotification
{
	public ReceiptNotification(DefaultElvavoNotification notification)
	{
		super(notification);
	}
	
	/**
	 * Points at the referenced message's id ("orig_id") rather than this stanza's own "id".
	 */
	@Override
	public String getStanzaId()
	{
		return notification.getStringAttribute("orig_id", null);
	}

	@Override
	public IM800Message.MessageContentType getMessageType()
	{
		return IM800Message.MessageContentType.normal;
	}

	@Override
	public String genMessageBody()
	{
		// Receipts carry no body.
		return null;
	}
}
