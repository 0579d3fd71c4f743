/*
 * Store item as the server lists it, filled by Jackson, which skips properties the class lacks.
 * toData turns an item into JSON text through the mapper from ElvavoJson.objectMapperWithNonNull.
 * loadData reads that text back into an existing instance. Both report failure by returning null
 * or false and logging the error, not by throwing.
 */
package com.elvavo.channel.packet.store.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.elvavo.Log;
import com.elvavo.json.ElvavoJson;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * A store item as the server lists it. toData and loadData keep it as JSON text, e.g. with a
 * purchase in progress.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerItem implements Serializable {

	private static final long serialVersionUID = 7741930328864452178L;

	/**
	 * Jackson reads the product property into one of these two constants.
	 */
	public enum Product {
		Credit, Asset
	}

	private String identifier;
	private String name;
	private String description;
	private String details;
	private String copyright;
	private String publisher;
	private String icon;
	private String preview;
	/**
	 * A string exactly as the server sent it; nothing here parses it into a number.
	 */
	private String price;
	/**
	 * An int that stays 0 when omitted.
	 */
	private int display;
	private boolean freeItem;
	private boolean consumable;
	private Product product;
	private Set<String> categories;
	/**
	 * String pairs passed through unchanged.
	 */
	private Map<String, String> attributes;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getPreview() {
		return preview;
	}

	public void setPreview(String preview) {
		this.preview = preview;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public int getDisplay() {
		return display;
	}

	public void setDisplay(int display) {
		this.display = display;
	}

	public boolean isFreeItem() {
		return freeItem;
	}

	public void setFreeItem(boolean freeItem) {
		this.freeItem = freeItem;
	}

	public boolean isConsumable() {
		return consumable;
	}

	public void setConsumable(boolean consumable) {
		this.consumable = consumable;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public Set<String> getCategories() {
		return categories;
	}

	public void setCategories(Set<String> categories) {
		this.categories = categories;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	public String toData() {
		try {
			// The same mapper factory serves writing and reading, so text from toData is meant to
			// be read back by loadData.
			return ElvavoJson.objectMapperWithNonNull().writeValueAsString(this);
		} catch (IOException e) {
			Log.error("ServerItem", "Failed to write item data", e);
			// Null tells the caller there is no text to keep; the error is already logged.
			return null;
		}
	}

	/**
	 * Fills this item from text written by toData. Returns false when the text cannot be read.
	 */
	public boolean loadData(String data) {
		// Null is refused before Jackson sees it and returns false without a log entry.
		if (data == null) {
			return false;
		}
		try {
			// Parsed into a separate object first, so failing text leaves this item exactly as it
			// was.
			ServerItem item = ElvavoJson.objectMapperWithNonNull().readValue(data, ServerItem.class);
			// Each field is copied by hand; a field added to the class needs a line here too, or
			// loadData leaves its old value in place.
			identifier = item.identifier;
			name = item.name;
			description = item.description;
			details = item.details;
			copyright = item.copyright;
			publisher = item.publisher;
			icon = item.icon;
			preview = item.preview;
			price = item.price;
			display = item.display;
			freeItem = item.freeItem;
			consumable = item.consumable;
			product = item.product;
			categories = item.categories;
			// The categories set and attributes map are shared with the parsed object, which no
			// one else holds.
			attributes = item.attributes;
			return true;
		} catch (IOException e) {
			Log.error("ServerItem", "Failed to read item data", e);
			return false;
		}
	}

	@Override
	public String toString() {
		// Prints only the identifier, product and price.
		return "ServerItem{" +
				"identifier=" + identifier +
				", product=" + product +
				", price=" + price +
				'}';
	}
}
