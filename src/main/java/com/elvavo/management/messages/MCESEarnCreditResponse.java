/*
 * Earn-credit reply registered with Jackson under the type name EarnCreditResponse. It carries a
 * retry delay in minutes, an EarnCreditReason, the earned amount, the updated credit balance and a
 * remaining-events count, each as a plain field with a getter and setter.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.elvavo.management.messages.dto.EarnCreditReason;

@JsonTypeName("EarnCreditResponse")
public class MCESEarnCreditResponse extends MCESResponse {

	/**
	 * A fixed ID keeps Java-serialized copies compatible across builds.
	 */
	private static final long serialVersionUID = -1075964033603533848L;
	/**
	 * Numeric fields hold 0 or 0.0 until set, so an unset retry delay reads the same as a delay of
	 * zero minutes.
	 */
	private int retryAfterMinutes;
	private EarnCreditReason earnedReason;
	private double earnedAmount;
	private double updatedCreditBalance;
	private int remainingEventsLeft;

	public int getRetryAfterMinutes() {
		return retryAfterMinutes;
	}

	public void setRetryAfterMinutes(int retryAfterMinutes) {
		this.retryAfterMinutes = retryAfterMinutes;
	}

	public EarnCreditReason getEarnedReason() {
		return earnedReason;
	}

	public void setEarnedReason(EarnCreditReason earnedReason) {
		this.earnedReason = earnedReason;
	}

	public double getEarnedAmount() {
		return earnedAmount;
	}

	public void setEarnedAmount(double earnedAmount) {
		this.earnedAmount = earnedAmount;
	}

	public double getUpdatedCreditBalance() {
		return updatedCreditBalance;
	}

	public void setUpdatedCreditBalance(double updatedCreditBalance) {
		this.updatedCreditBalance = updatedCreditBalance;
	}

	public int getRemainingEventsLeft() {
		return remainingEventsLeft;
	}

	public void setRemainingEventsLeft(int remainingEventsLeft) {
		this.remainingEventsLeft = remainingEventsLeft;
	}
	
	@Override
	public String toString() {
		// Lists all five fields in declaration order.
		return MoreObjects.toStringHelper(this)
				.add("retryAfterMinutes", retryAfterMinutes)
				.add("earnedReason", earnedReason)
				.add("earnedAmount", earnedAmount)
				.add("updatedCreditBalance", updatedCreditBalance)
				.add("remainingEventsLeft", remainingEventsLeft)
				.toString();
	}
}
