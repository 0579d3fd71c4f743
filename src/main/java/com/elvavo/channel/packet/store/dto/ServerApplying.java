/*
 * Read-only record of one purchase as the store reports it, built by Jackson, which skips
 * properties the class lacks. It links a transaction id to the bought item, that item's product
 * kind, icon, categories and attributes, and the purchase time.
 */
package com.elvavo.channel.packet.store.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * What the server holds of one purchase: the transaction, its item and the download attributes.
 * The name is given in several languages.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerApplying implements Serializable {

	private static final long serialVersionUID = 2975402278410153826L;

	private String transactionId;
	private String item;
	/**
	 * Copied per purchase, so the flag is read here without a lookup of the item.
	 */
	private boolean consumable;
	/**
	 * Uses ServerItem's enum, so both classes accept the same two constants, Credit and Asset.
	 */
	private ServerItem.Product product;
	/**
	 * A map of strings where ServerItem has a single name string.
	 */
	private Map<String, String> name;
	private String icon;
	private Set<String> categories;
	/**
	 * Kept as the string the server sent and never parsed here.
	 */
	private String purchaseTimestamp;
	/**
	 * String pairs passed through unchanged.
	 */
	private Map<String, String> attributes;

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getItem() {
		return item;
	}

	public void setItem(String item) {
		this.item = item;
	}

	public boolean isConsumable() {
		return consumable;
	}

	public void setConsumable(boolean consumable) {
		this.consumable = consumable;
	}

	public ServerItem.Product getProduct() {
		return product;
	}

	public void setProduct(ServerItem.Product product) {
		this.product = product;
	}

	public Map<String, String> getName() {
		return name;
	}

	public void setName(Map<String, String> name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public Set<String> getCategories() {
		return categories;
	}

	public void setCategories(Set<String> categories) {
		this.categories = categories;
	}

	public String getPurchaseTimestamp() {
		return purchaseTimestamp;
	}

	public void setPurchaseTimestamp(String purchaseTimestamp) {
		this.purchaseTimestamp = purchaseTimestamp;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	@Override
	public String toString() {
		// Prints only the transaction id and the item.
		return "ServerApplying{" +
				"transactionId=" + transactionId +
				", item=" + item +
				'}';
	}
}
