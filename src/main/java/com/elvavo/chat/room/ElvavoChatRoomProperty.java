/*
 * Ties each chat-room property to its string name, which can differ from the constant name, and
 * resolves a name back to its constant.
 */
package com.elvavo.chat.room;

import android.text.TextUtils;

public enum ElvavoChatRoomProperty {
	groupImage("groupImage"),
	groupImageToken("groupImageToken"),
	theme("theme"),
	notification("notification"),
	smartNotification("smart-notification"),
	activeInquiryId("activeInquiryId")
	;
	
	private String propertyName;
	private ElvavoChatRoomProperty(String propertyName) {
		this.propertyName = propertyName;
	}
	
	public String getPropertyName() {
		return propertyName;
	}
	
	/**
	 * Matches the string name, not the constant name: "smart-notification" gives
	 * smartNotification, while "smartNotification", null or an empty string gives null.
	 */
	public static ElvavoChatRoomProperty fromPropertyName(String propertyName) {
		if (!TextUtils.isEmpty(propertyName)) {
			for (ElvavoChatRoomProperty p : ElvavoChatRoomProperty.values()) {
				if (p.getPropertyName().equals(propertyName)) {
					return p;
				}
			}
		}
		return null;
	}
}
