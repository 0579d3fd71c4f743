/*
 * User-action notification that also exposes the group_id attribute.
 */
package com.elvavo.notification;

public class GroupPersonalPropertiesNotification extends UserActionNotification
{
	public GroupPersonalPropertiesNotification(DefaultElvavoNotification notification)
	{
		super(notification);
	}

	public String getGroupId()
	{
		return notification.getStringAttribute("group_id", null);
	}
}
