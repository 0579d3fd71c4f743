/*
 * Names a single social network type, FACEBOOK, as an enum constant.
 */
package com.elvavo.channel.packet.store.enums;

public enum SocialType {
	FACEBOOK,
}
