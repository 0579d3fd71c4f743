/*
 * Read view of a chat room: id, chat type, creation and last-update times, read-only flag and
 * smart notification setting; the last update can be set from a Date or from milliseconds.
 */
package com.elvavo.database;

import com.elvavo.chat.ElvavoChatType;

import java.util.Date;

public interface IChatRoom {
	String getRoomId();
	ElvavoChatType getType();
	Date getLastUpdate();
	void setLastUpdate(Date date);
	void setLastUpdate(long millSeconds);
	Date getCreateDate();
	boolean isReadOnly();
	boolean getSmartNotificationStatus();
}
