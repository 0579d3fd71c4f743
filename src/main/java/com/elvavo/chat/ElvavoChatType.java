package com.elvavo.chat;

import com.elvavo.Log;
import com.elvavo.management.messages.enums.SocialNetworkType;

/**
 * The constant order fixes the ordinals that valueOf(int) maps. Inserting or removing a constant,
 * including the deprecated SYSTEM_ASSISTANT, shifts every later code.
 */
public enum ElvavoChatType {

	/** Standard ELVAVO chat room */
	NATIVE,

	/** System Team chat room */
	SYSTEM_TEAM,
	
	@Deprecated
	SYSTEM_ASSISTANT,

	/** Facebook */
	FACEBOOK,

	/** Weibo */
	WEIBO,

	/** Twitter */
	TWITTER,

	/** LinkedIn */
	LINKEDIN,

	/** Google+ */
	GOOGLE,

	/** Foursquare */
	FOURSQUARE,

	/** SMS message */
	SMS,
	
	/** Group chat */
	GROUP,
	
	/** Invalid type */
	INVALID,
	
	/** Invisible broadcast chat room */
	BROADCAST_INVISIBLE;
	
	/**
	 * Codes out of range, meaning negative or at least values().length, return null instead of
	 * throwing.
	 */
	public static ElvavoChatType valueOf(int ordinal) {
		ElvavoChatType type = null;
		if (ordinal < values().length && ordinal >= 0) {
			if (ordinal != values()[ordinal].ordinal()) {
				throw new IllegalArgumentException("ordinal code is invalid:"
						+ ordinal);
			} else {
				type = values()[ordinal];
			}
		}
		return type;
	}

	/**
	 * Only these six types have a social identity and a SocialNetworkType lookup.
	 */
	public boolean isSocialType() {
		boolean yes = false;
		switch (this) {
		case FACEBOOK:
		case WEIBO:
		case TWITTER:
		case LINKEDIN:
		case GOOGLE:
		case FOURSQUARE:
			yes = true;
			break;
		default:
			yes = false;
			break;
		}
		return yes;
	}

	public boolean isSystemType() {
		boolean yes = false;
		switch (this) {
		case SYSTEM_TEAM:
			yes = true;
			break;
		default:
			yes = false;
			break;
		}
		return yes;
	}

	/**
	 * @return the SocialNetworkType with the same name as this type,
	 *         otherwise defaultType.
	 */
	public SocialNetworkType toSocialNetworkType(SocialNetworkType defaultType) {
		SocialNetworkType socialNetworkType = defaultType;

		// Matches by constant name. Enum.valueOf throws when SocialNetworkType has no such name;
		// the failure is logged and defaultType is returned.
		try {
            socialNetworkType = SocialNetworkType.valueOf(this.name());
        } catch (Exception e) {
            Log.e("Error on getting SocialNetworkType", e);
            Log.e("Use default SocialNetworkType:" + defaultType);
        }

		return socialNetworkType;
	}

	/**
	 * The type of the same name among the room types the database stores.
	 */
	public com.elvavo.chat.room.ElvavoChatType toRoomType() {
		return com.elvavo.chat.room.ElvavoChatType.valueOf(name());
	}

	/**
	 * The type of the same name as a stored room type. A null type gives null; CUSTOM, which has
	 * no counterpart here, gives INVALID.
	 */
	public static ElvavoChatType fromRoomType(com.elvavo.chat.room.ElvavoChatType roomType) {
		if (roomType == null) {
			return null;
		}
		try {
			return ElvavoChatType.valueOf(roomType.name());
		} catch (IllegalArgumentException e) {
			return INVALID;
		}
	}
}
