/*
 * Turns a device-registration notification into a JSON message body. getDevice copies the
 * notification's device attributes into a new MUMSDevice, and genMessageBody serialises that
 * device with the held ObjectMapper. getMessageType reports json content.
 */
package com.elvavo.notification;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.json.ElvavoJson;
import com.elvavo.management.messages.MUMSDevice;

public class DeviceRegistrationNotification extends DefaultNotificationWrapper
{
	private static final String DEBUG_TAG = DeviceRegistrationNotification.class.getSimpleName();
	
	/**
	 * Set once by a constructor and used only by genMessageBody.
	 */
	private ObjectMapper mapper;
	
	public DeviceRegistrationNotification(DefaultElvavoNotification notification)
	{
		this(notification, ElvavoJson.objectMapperWithNonNull());
	}
	
	/**
	 * Package-private so a different ObjectMapper can be supplied; the public constructor uses
	 * ElvavoJson.objectMapperWithNonNull().
	 */
	DeviceRegistrationNotification(DefaultElvavoNotification notification, ObjectMapper mapper)
	{
		super(notification);
		this.mapper = mapper;
	}
	
	/**
	 * Builds a fresh MUMSDevice on every call, so changes to the returned object never reach the
	 * notification. Each field is read by its long attribute name only, with no short-form key.
	 */
	public MUMSDevice getDevice()
	{
		MUMSDevice device = new MUMSDevice();
		device.setId(notification.getStringAttribute("deviceIdentifier", null));
		device.setApplicationIdentifier(notification.getStringAttribute("applicationIdentifier", null));
		device.setOs_version(notification.getStringAttribute("osVersion", null));
		device.setDevice_model(notification.getStringAttribute("deviceModel", null));
		device.setPlatform(notification.getStringAttribute("platform", null));
		device.setIp(notification.getStringAttribute("ip", null));
		device.setWeb_browser(notification.getStringAttribute("webBrowser", null));
		device.setCountry(notification.getStringAttribute("country", null));
		device.setCity(notification.getStringAttribute("city", null));
		// A missing registrationTimestamp gives 0L, not null.
		device.setLast_seen_timestamp(notification.getLongAttribute("registrationTimestamp", null, 0L));

		return device;
	}

	@Override
	public String genMessageBody()
	{
		try
		{
			return mapper.writeValueAsString(getDevice());
		}
		catch (JsonProcessingException e)
		{
			// A serialisation failure is logged at debug level and gives a null body, so callers
			// must accept null.
			Log.d(DEBUG_TAG, "Failed to gen message body", e);
			return null;
		}
	}

	@Override
	public IM800Message.MessageContentType getMessageType()
	{
		return IM800Message.MessageContentType.json;
	}
}
