/*
 * Checkout request sent under the Jackson type name CheckoutRequest. It names the item and the
 * payment type and describes the buyer and the beneficiary. It also carries a map of free-form
 * attributes, in addition to the request id it inherits.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.channel.packet.store.enums.PaymentType;
import com.elvavo.channel.packet.store.enums.SocialType;

import java.util.Map;

/**
 * Starts the purchase of an item, for the user or for a beneficiary.
 */
@JsonTypeName("CheckoutRequest")
public class CheckoutRequest extends StoreRequest {

	private static final long serialVersionUID = 6021734563817350923L;

	/**
	 * The item as a plain string, sent as given.
	 */
	private String item;
	/**
	 * One PaymentType constant; null until setPaymentType is called.
	 */
	private PaymentType paymentType;
	private String beneficiaryName;
	/**
	 * The only SocialType field, covering both the buyer's social id and name and the
	 * beneficiary's.
	 */
	private SocialType socialType;
	private String socialId;
	private String socialName;
	/**
	 * The beneficiary's social id and name are kept apart from beneficiaryName, so a request can
	 * carry any mix of the three.
	 */
	private String beneficiarySocialId;
	private String beneficiarySocialName;
	/**
	 * String pairs passed through unchanged; the map set here is the one kept.
	 */
	private Map<String, String> attributes;

	public CheckoutRequest() {
		super();
	}

	public String getItem() {
		return item;
	}

	public void setItem(String item) {
		this.item = item;
	}

	public PaymentType getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(PaymentType paymentType) {
		this.paymentType = paymentType;
	}

	public String getBeneficiaryName() {
		return beneficiaryName;
	}

	public void setBeneficiaryName(String beneficiaryName) {
		this.beneficiaryName = beneficiaryName;
	}

	public SocialType getSocialType() {
		return socialType;
	}

	public void setSocialType(SocialType socialType) {
		this.socialType = socialType;
	}

	public String getSocialId() {
		return socialId;
	}

	public void setSocialId(String socialId) {
		this.socialId = socialId;
	}

	public String getSocialName() {
		return socialName;
	}

	public void setSocialName(String socialName) {
		this.socialName = socialName;
	}

	public String getBeneficiarySocialId() {
		return beneficiarySocialId;
	}

	public void setBeneficiarySocialId(String beneficiarySocialId) {
		this.beneficiarySocialId = beneficiarySocialId;
	}

	public String getBeneficiarySocialName() {
		return beneficiarySocialName;
	}

	public void setBeneficiarySocialName(String beneficiarySocialName) {
		this.beneficiarySocialName = beneficiarySocialName;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	@Override
	public String toString() {
		// The printout holds the request id, item, payment type, beneficiary name, social type and
		// attributes, but no social id or social name of either party.
		return MoreObjects.toStringHelper(this)
				.add("requestId", requestId)
				.add("item", item)
				.add("paymentType", paymentType)
				.add("beneficiaryName", beneficiaryName)
				.add("socialType", socialType)
				.add("attributes", attributes)
				.toString();
	}
}
