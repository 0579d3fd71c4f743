package com.elvavo.store.dto;

/**
 * A purchase made in a store. Inventory keys it by getPurchaseId; the developer payload carries
 * the transaction id the purchase was started with.
 */
public interface IPurchaseDetails {

	String getPurchaseId();
	String getItemId();
	String getDeveloperPayload();
	String getReceipt();
	String getSignature();
}
