/*
 * Exposes a pay item's identifier and title; Inventory keys pay items by that identifier.
 */
package com.elvavo.store.dto;

public interface IPayItemDetails {

	String getItemId();
	String getTitle();
}
