/*
 * Gift notification for a received gift, which also parses the JSON in its applying attribute into
 * a ServerApplying.
 */
package com.elvavo.notification;

import com.elvavo.Log;
import com.elvavo.channel.packet.store.dto.ServerApplying;

public class GiftReceivedNotification extends GiftNotification
{
	public GiftReceivedNotification(DefaultElvavoNotification notification)
	{
		super(notification);
	}
	
	public GiftReceivedNotification()
	{
		super(new DefaultElvavoNotification());
		notification.setType(ElvavoPushNotificationType.GiftReceived.getType());
	}

	/**
	 * Returns null both when applying is absent and when it fails to parse. Any exception from
	 * readValue is logged and swallowed.
	 */
	public ServerApplying getApplying()
	{
		String strApplying = notification.getStringAttribute("applying", null);
		if (strApplying == null)
		{
			return null;
		}

		try
		{
			return mapper.readValue(strApplying, ServerApplying.class);
		}
		catch (Exception e)
		{
			Log.e("Get notification applying failed!", e);
		}
		return null;
	}
}
