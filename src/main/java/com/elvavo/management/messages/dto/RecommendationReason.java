/*
 * An enum of reasons for a recommendation; PROMOTED is its only constant.
 */
package com.elvavo.management.messages.dto;

public enum RecommendationReason {
	PROMOTED
}
