/*
 * A serializable token string paired with a date string, made either empty through the no-argument
 * constructor or filled through the two-argument one.
 */
package com.elvavo.management.messages.dto;

import java.io.Serializable;

public class MUMSPushTokenValue implements Serializable {
	private static final long serialVersionUID = 4185475529857250369L;

	private String token;
	private String date;

	/**
	 * Leaves both fields null, for code that fills them through the setters afterwards.
	 */
	public MUMSPushTokenValue() {
	}

	public MUMSPushTokenValue(String token, String date) {
		this.token = token;
		this.date = date;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	@Override
	public String toString() {
		return "MUMSPushTokenValue{" +
				"token='" + token + '\'' +
				", date='" + date + '\'' +
				'}';
	}
}
