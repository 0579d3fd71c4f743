/*
 * Abstract base for instant-message notifications. It reads routing and record attributes: room,
 * timestamp, record ids, stanza id and location. Sender and thread ids fall back to the room when
 * their own attributes are missing. Subclasses supply the content type and body.
 */
package com.elvavo.notification;

import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.chat.packet.element.GeoLoc;

public abstract class IMNotification extends DefaultNotificationWrapper
{
	private static final String DEBUG_TAG = IMNotification.class.getSimpleName();

	IMNotification(DefaultElvavoNotification notification)
	{
		super(notification);
	}

	public String getTo()
	{
		return notification.getStringAttribute("room", null);
	}

	/**
	 * @return true if notification is for group, otherwise false.
	 */
	public boolean isGroup()
	{
		// True when is_group is set, or when the thread attribute ("thread" or "g") is present and
		// non-empty. Any notification that carries a thread therefore counts as a group.
		return notification.getBooleanAttribute("is_group", null, false) || !TextUtils.isEmpty(notification.getStringAttribute("thread", "g"));
	}

	public String getTimestamp()
	{
		return notification.getStringAttribute("ts", null);
	}

	public String getRecordId()
	{
		return notification.getStringAttribute("rid", null);
	}

	public String getPrevRecordId()
	{
		return notification.getStringAttribute("prev_rid", null);
	}

	public String getStanzaId()
	{
		return notification.getStringAttribute("id", null);
	}

	public String getSenderJid()
	{
		String jid = notification.getStringAttribute("jid", "j");
		// A missing sender ("jid" or "j") falls back to the room value, which may itself be null.
		return jid == null ? getTo() : jid;
	}

	public String getThreadId()
	{
		String thread = notification.getStringAttribute("thread", "g");
		// Same fallback as the sender: with no thread, the room id serves as the thread id.
		return thread == null ? getTo() : thread;
	}

	public GeoLoc getLocation()
	{
		String latStr = notification.getStringAttribute("lat", null);
		String lonStr = notification.getStringAttribute("lon", null);

		// Both coordinates must be non-empty. "22.3" with "114.1" gives a GeoLoc, while a missing
		// lon gives null without logging.
		if (!TextUtils.isEmpty(latStr) && !TextUtils.isEmpty(lonStr))
		{
			try
			{
				double lat = Double.valueOf(latStr);
				double lon = Double.valueOf(lonStr);
				return new GeoLoc(lat, lon);
			}
			catch (NumberFormatException e)
			{
				// A non-numeric value such as "abc" is logged and gives null instead of throwing.
				Log.e(DEBUG_TAG, "Invalid location! lat=" + latStr + " lon=" + lonStr);
				return null;
			}
		}

		return null;
	}

}
