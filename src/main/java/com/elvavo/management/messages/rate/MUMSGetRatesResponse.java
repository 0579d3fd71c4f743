package com.elvavo.management.messages.rate;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.ChargingRates;
import com.elvavo.management.messages.ExchangeRates;
import com.elvavo.management.messages.MUMSResponse;

import java.util.Collection;

/**
 * Response carrying the charging rates list and exchange rate list, each with
 * its etag.
 */
@JsonTypeName(value = "GetRatesResponse")
public class MUMSGetRatesResponse extends MUMSResponse {
	/**
	 * Each list is paired with its own etag. The lists are stored as given, without copying or
	 * replacing null.
	 */
	private Collection<ChargingRates> chargingRates;
	private String chargingRateEtag;
	private Collection<ExchangeRates> exchangeRates;
	private String exchangeRateEtag;

	/**
	 * Empty or "null" etags are stored as an empty string.
	 */
	public void setChargingRateEtag(String chargingRateEtag) {
		// Once this setter has run, the getter never returns null. The text "null" in any letter
		// case also counts as missing, so "NULL" is stored as "".
		if (TextUtils.isEmpty(chargingRateEtag) || "null".equalsIgnoreCase(chargingRateEtag)) {
			this.chargingRateEtag = "";
		} else {
			this.chargingRateEtag = chargingRateEtag;
		}
	}
	
	/**
	 * @return the chargingRates
	 */
	public Collection<ChargingRates> getChargingRates() {
		return chargingRates;
	}

	/**
	 * @return the exchangeRates
	 */
	public Collection<ExchangeRates> getExchangeRates() {
		return exchangeRates;
	}

	/**
	 * Empty or "null" etags are stored as an empty string.
	 */
	public void setExchangeRateEtag(String exchangeRateEtag) {
		// Same normalization as the charging rate etag; keep the two setters in step.
		if (TextUtils.isEmpty(exchangeRateEtag) || "null".equalsIgnoreCase(exchangeRateEtag)) {
			this.exchangeRateEtag = "";
		} else {
			this.exchangeRateEtag = exchangeRateEtag;
		}
	}

	/**
	 * @return the chargingRateEtag
	 */
	public String getChargingRateEtag() {
		return this.chargingRateEtag;
	}

	/**
	 * charging rate list with an etag
	 * 
	 * @param chargingRates
	 */
	public void setChargingRates(Collection<ChargingRates> chargingRates) {
		this.chargingRates = chargingRates;
	}

	/**
	 * @return the exchangeRateEtag
	 */
	public String getExchangeRateEtag() {
		return this.exchangeRateEtag;
	}

	/**
	 * exchange rate list with an etag
	 * 
	 * @param exchangeRates
	 */
	public void setExchangeRates(Collection<ExchangeRates> exchangeRates) {
		this.exchangeRates = exchangeRates;
	}
}
