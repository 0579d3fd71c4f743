/*
 * A serializable snapshot of an account's credit: account and credit status codes, a balance with
 * an int currency code, and a credit expiration timestamp.
 */
package com.elvavo.management.messages.dto;

import java.io.Serializable;

public class MUMSCreditInformation implements Serializable {
	private static final long serialVersionUID = -2548223265986229426L;

	/**
	 * Both status values are plain ints with no enum behind them in this class; each reads 0 when
	 * never set.
	 */
	private int accountStatus;
	private int creditStatus;
	/**
	 * A double, so sums such as 0.1 plus 0.2 are not exact; toString prints it in Java's double
	 * form, for example 12.5.
	 */
	private double currentBalance;
	private int currencyCode;
	/**
	 * A primitive long, so an unset expiration reads as 0 rather than null; this class does not
	 * state its unit.
	 */
	private long creditExpirationTimestamp;

	public int getAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(int accountStatus) {
		this.accountStatus = accountStatus;
	}

	public int getCreditStatus() {
		return creditStatus;
	}

	public void setCreditStatus(int creditStatus) {
		this.creditStatus = creditStatus;
	}

	public double getCurrentBalance() {
		return currentBalance;
	}

	public void setCurrentBalance(double currentBalance) {
		this.currentBalance = currentBalance;
	}

	public int getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(int currencyCode) {
		this.currencyCode = currencyCode;
	}

	public long getCreditExpirationTimestamp() {
		return creditExpirationTimestamp;
	}

	public void setCreditExpirationTimestamp(long creditExpirationTimestamp) {
		this.creditExpirationTimestamp = creditExpirationTimestamp;
	}

	@Override
	public String toString() {
		return "MUMSCreditInformation{" +
				"accountStatus=" + accountStatus +
				", creditStatus=" + creditStatus +
				", currentBalance=" + currentBalance +
				", currencyCode=" + currencyCode +
				", creditExpirationTimestamp=" + creditExpirationTimestamp +
				'}';
	}
}
