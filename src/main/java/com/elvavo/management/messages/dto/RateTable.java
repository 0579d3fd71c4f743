/*
 * Serializable table that maps string keys to SingleCountryRate entries and carries a version
 * string.
 */
package com.elvavo.management.messages.dto;

import java.io.Serializable;
import java.util.Map;

public class RateTable implements Serializable {
	/**
	 * getRates returns this same map instance, so the map and its entries are shared with whoever
	 * set them.
	 */
	private Map<String, SingleCountryRate> rates;
	private String version;

	public Map<String, SingleCountryRate> getRates() {
		return rates;
	}

	public void setRates(Map<String, SingleCountryRate> rates) {
		this.rates = rates;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
