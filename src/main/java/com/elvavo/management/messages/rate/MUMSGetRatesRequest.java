package com.elvavo.management.messages.rate;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.MUMSRequest;

/**
 * Request for the charging rate list and exchange rate list.
 */
@JsonTypeName(value = "GetRatesRequest")
public class MUMSGetRatesRequest extends MUMSRequest {
	/**
	 * Country codes for the rate lookup. Every field stays null unless set, and no value is
	 * checked here.
	 */
	private String homeCountryCode;
	private String originCountryCode;
	private String prevOriginCountryCode;
	/**
	 * Etags from an earlier GetRatesResponse. That response stores a missing etag as an empty
	 * string, so a caller may send back "" rather than null.
	 */
	private String chargingRateEtag;
	private String exchangeRateEtag;
	private String fromCurrencyCountryCode;

	/**
	 * @return the chargingRateEtag
	 */
	public String getChargingRateEtag() {
		return this.chargingRateEtag;
	}

	/**
	 * charging rate with an etag
	 * 
	 * @param chargingRateEtag
	 */
	public void setChargingRateEtag(String chargingRateEtag) {
		this.chargingRateEtag = chargingRateEtag;
	}

	/**
	 * @return the exchangeRateEtag
	 */
	public String getExchangeRateEtag() {
		return this.exchangeRateEtag;
	}

	/**
	 * exchange rate with an etag
	 * 
	 * @param exchangeRateEtag
	 */
	public void setExchangeRateEtag(String exchangeRateEtag) {
		this.exchangeRateEtag = exchangeRateEtag;
	}

	/**
	 * @return homeCountryCode
	 */
	public String getHomeCountryCode() {
		return homeCountryCode;
	}

	/**
	 * @param homeCountryCode
	 */
	public void setHomeCountryCode(String homeCountryCode) {
		this.homeCountryCode = homeCountryCode;
	}

	/**
	 * @return prevOriginCountryCode
	 */
	public String getPrevOriginCountryCode() {
		return prevOriginCountryCode;
	}

	/**
	 * @param prevOriginCountryCode
	 */
	public void setPrevOriginCountryCode(String prevOriginCountryCode) {
		this.prevOriginCountryCode = prevOriginCountryCode;
	}

	/**
	 * @return originCountryCode
	 */
	public String getOriginCountryCode() {
		return originCountryCode;
	}

	/**
	 * @param originCountryCode
	 */
	public void setOriginCountryCode(String originCountryCode) {
		this.originCountryCode = originCountryCode;
	}

	/**
	 * @return fromCurrencyCountryCode
	 */
	public String getFromCurrencyCountryCode() {
		return fromCurrencyCountryCode;
	}

	/**
	 * @param fromCurrencyCountryCode
	 */
	public void setFromCurrencyCountryCode(String fromCurrencyCountryCode) {
		this.fromCurrencyCountryCode = fromCurrencyCountryCode;
	}
}
