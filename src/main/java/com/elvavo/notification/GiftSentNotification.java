/*
 * Gift notification for a sent gift; it adds only its type.
 */
package com.elvavo.notification;

public class GiftSentNotification extends GiftNotification
{
	public GiftSentNotification(DefaultElvavoNotification notification)
	{
		super(notification);
	}

	public GiftSentNotification()
	{
		super(new DefaultElvavoNotification());
		notification.setType(ElvavoPushNotificationType.GiftSent.getType());
	}
}
