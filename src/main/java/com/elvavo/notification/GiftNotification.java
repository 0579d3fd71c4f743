/*
 * Abstract base for store-gift notifications. genMessageBody builds a json message from the
 * notification's body text, a store link derived from the item id, and the item icon, then
 * serialises it with the held ObjectMapper. Subclasses fix the notification type and can use the
 * same mapper to read embedded JSON attributes.
 */
package com.elvavo.notification;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.json.ElvavoJson;

public abstract class GiftNotification extends DefaultNotificationWrapper
{
	/**
	 * Package-visible so GiftReceivedNotification can reuse it for parsing.
	 */
	ObjectMapper mapper;
	
	public GiftNotification(DefaultElvavoNotification notification)
	{
		this(notification, ElvavoJson.objectMapperWithNonNull());
	}
	
	/**
	 * Lets package code supply its own ObjectMapper in place of the default.
	 */
	GiftNotification(DefaultElvavoNotification notification, ObjectMapper mapper)
	{
		super(notification);
		this.mapper = mapper;
	}
	
	public String getItemId()
	{
		return notification.getStringAttribute("item", null);
	}
	
	/**
	 * Reads any attribute by its long key only, with no short-form fallback.
	 */
	public String getAttributeValue(String key)
	{
		return notification.getStringAttribute(key, null);
	}

	/**
	 * The display name the notification carries ("name", or "n" in the short form).
	 */
	public String getName()
	{
		return notification.getStringAttribute("name", "n");
	}

	public String getItemIconUri()
	{
		return notification.getStringAttribute("icon", null);
	}

	@Override
	public String genMessageBody()
	{
		ElvavoJsonMessage message = new ElvavoJsonMessage();
		message.setText(notification.getBody());
		
		final String itemId = getItemId();
		message.setLink((itemId == null) ? "inapp://store/" : "inapp://store/store_detail/?itemid=" + itemId);
		message.setImageUrl(getItemIconUri());
		
		try
		{
			return mapper.writeValueAsString(message);
		}
		catch (JsonProcessingException e)
		{
			// Failure is logged and gives a null body.
			Log.e("Error on creating GiftNotification message body", e);
			return null;
		}
	}

	@Override
	public IM800Message.MessageContentType getMessageType()
	{
		return IM800Message.MessageContentType.json;
	}
}
