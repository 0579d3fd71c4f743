/*
 * Read-only view of a notification: its raw type string and parsed enum, its attribute map, and
 * the message body and content type it turns into.
 */
package com.elvavo.notification;

import com.elvavo.chat.message.IM800Message;

import java.util.Map;

public interface ElvavoNotification
{
	public String getType();
	
	public ElvavoPushNotificationType getNotificationType();
	
	public Map<String, String> getNotificationAttributes();
	
	public String genMessageBody();
	
	public IM800Message.MessageContentType getMessageType();
}
