/*
 * Fixed set of credit-reason constants; each constant's ordinal follows its place in this list.
 */
package com.elvavo.management.messages.dto;

public enum EarnCreditReason {
	INVITE_BY_EMAIL,
	INVITE_BY_FACEBOOK,
	INVITE_BY_TWITTER,
	INVITE_BY_WEIBO,
	RANDOM_RETENTION,
	RATE_US,
	INVITE_BY_SMS,
	MANUAL
}
