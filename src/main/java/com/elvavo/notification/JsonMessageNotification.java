/*
 * Builds a json message body from the notification's embedded elements. Each element is routed by
 * type into the text, image or link field of a single ElvavoJsonMessage, which is then serialised.
 * The content type is always json.
 */
package com.elvavo.notification;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.json.ElvavoJson;

import java.util.List;

public class JsonMessageNotification extends DefaultNotificationWrapper
{
	public JsonMessageNotification(DefaultElvavoNotification notification)
	{
		super(notification);
	}

	@Override
	public String genMessageBody()
	{
		List<EmbeddedJsonElement> elements = notification.getElements();
		// With no element list there is no body. An empty list still yields a serialised empty
		// message.
		if (elements == null)
		{
			return null;
		}

		ElvavoJsonMessage message = new ElvavoJsonMessage();

		// Each element overwrites its field, so with two text elements the later one wins.
		for (EmbeddedJsonElement element : elements)
		{
			EmbeddedJsonElement.Type elementType = element.getType();
			if (elementType == null)
			{
				// Elements without a type are skipped.
				continue;
			}

			String value = element.getValue();
			switch (elementType)
			{
			case text:
				message.setText(value);
				break;
			case image:
				// An href image becomes a URL. Otherwise the value, which comes from src or a
				// plain string, is stored as image data.
				if (element.isHref())
				{
					message.setImageUrl(value);
				}
				else
				{
					message.setImageData(value);
				}
				break;
			case link:
				message.setLink(value);
				break;
			}
		}

		// A new mapper is obtained on every call.
		ObjectMapper mapper = ElvavoJson.objectMapperWithNonNull();
		
		String result = null;
		try
		{
			result = mapper.writeValueAsString(message);
		}
		catch (Exception e)
		{
			// Any exception is logged and leaves the result null.
			Log.e("Failed to write value!", e);
		}

		return result;
	}

	@Override
	public IM800Message.MessageContentType getMessageType()
	{
		return IM800Message.MessageContentType.json;
	}
}
