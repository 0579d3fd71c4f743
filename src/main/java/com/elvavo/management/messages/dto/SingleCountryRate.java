/*
 * Serializable holder of three rates for one country: SMS, landline and mobile.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.Serializable;

public class SingleCountryRate implements Serializable {
	/**
	 * Each rate starts at -1.0f, so a rate that was never set reads back as -1.0 and not 0.0, and
	 * toString shows it that way.
	 */
	private float smsRate = -1.0f;
	private float landRate = -1.0f;
	private float mobileRate = -1.0f;

	public float getSmsRate() {
		return smsRate;
	}

	public void setSmsRate(float smsRate) {
		this.smsRate = smsRate;
	}

	public float getLandRate() {
		return landRate;
	}

	public void setLandRate(float landRate) {
		this.landRate = landRate;
	}

	public float getMobileRate() {
		return mobileRate;
	}

	public void setMobileRate(float mobileRate) {
		this.mobileRate = mobileRate;
	}

	@Override
	public String toString() {
		// Guava's helper produces output such as SingleCountryRate{smsRate=0.05, landRate=-1.0,
		// mobileRate=0.1}.
		return MoreObjects.toStringHelper(this).add("smsRate", getSmsRate()).add("landRate", getLandRate()).add("mobileRate", getMobileRate()).toString();
	}
}
