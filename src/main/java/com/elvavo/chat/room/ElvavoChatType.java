/*
 * Lists the chat kinds, each carrying a displayed-receipt flag, groups six of them as social
 * networks, and maps an ordinal back to its constant.
 */
package com.elvavo.chat.room;

public enum ElvavoChatType {
	NATIVE 					(true),
	SYSTEM_TEAM 			(true),
	@Deprecated
	SYSTEM_ASSISTANT		(false),
	FACEBOOK 				(true),
	WEIBO 					(true),
	TWITTER 				(true),
	LINKEDIN 				(true),
	GOOGLE 					(true),
	FOURSQUARE 				(true),
	SMS						(false),
	GROUP					(true),
	INVALID					(false),
	BROADCAST_INVISIBLE		(false),
	CUSTOM					(true),
	;
	
	/**
	 * Fixed per constant: SMS, INVALID, BROADCAST_INVISIBLE and the deprecated SYSTEM_ASSISTANT
	 * are false, and every other type is true.
	 */
	private boolean supportDisplayedReceipt;
	
	ElvavoChatType(boolean supportDisplayedReceipt) {
		this.supportDisplayedReceipt = supportDisplayedReceipt;
	}
	
	/**
	 * Indexes values() by declaration order, so inserting or reordering constants changes the
	 * mapping: 10 gives GROUP, 13 gives CUSTOM, and 14 or -1 give null instead of throwing.
	 */
	public static ElvavoChatType fromOrdinal(int ordinal) {
		ElvavoChatType type;
		if (ordinal >= ElvavoChatType.values().length || ordinal < 0) {
			type = null;
		} else if (ordinal != ElvavoChatType.values()[ordinal].ordinal()) {
			throw new IllegalArgumentException("ordinal code is invalid:" + ordinal);
		} else {
			type = ElvavoChatType.values()[ordinal];
		}
		return type;
	}

	public boolean isSocialNetwork() {
		switch (this) {
			case FACEBOOK:
			case WEIBO:
			case TWITTER:
			case LINKEDIN:
			case GOOGLE:
			case FOURSQUARE:
				return true;
			default:
				return false;
		}
	}
	
	public boolean getSupportDisplayedReceipt() {
		return supportDisplayedReceipt;
	}
}
