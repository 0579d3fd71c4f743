/*
 * Declares the billing contract a store backend implements: setup, inventory query, purchase
 * launch, consumption, price lookup and disposal. Asynchronous outcomes arrive through the nested
 * listener interfaces, each giving an IabResult together with the affected purchase or Inventory.
 */
package com.elvavo.store.utils;

import android.app.Activity;
import android.content.Intent;

import com.elvavo.store.StoreType;
import com.elvavo.store.dto.IPurchaseDetails;
import com.elvavo.store.dto.IabResult;
import com.elvavo.store.dto.Inventory;

import java.util.List;
import java.util.Map;

public interface IInAppBillingHelper {

	public static interface OnIabSetupFinishedListener {
		public void onSetupFinished(IabResult result);
	}

	public static interface OnIabPurchaseFinishedListener {
		public void onPurchaseFinished(IabResult result, IPurchaseDetails purchase);
	}

	/**
	 * The arguments come as purchase then result, the reverse of OnIabPurchaseFinishedListener.
	 */
	public static interface OnConsumeFinishedListener {
		public void onConsumeFinished(IPurchaseDetails purchase, IabResult result);
	}

	public static interface OnConsumeMultiFinishedListener {
		public void onConsumeMultiFinished(List<IPurchaseDetails> purchases,
		                                   List<IabResult> results);
	}

	public static interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	/**
	 * Maps each requested sku to a price string and returns the map directly, not through a
	 * listener.
	 */
	Map<String, String> getSkuPrices(List<String> skuWithTwoDecimalPlace);

	void dispose();

	StoreType getStoreType();

	void launchPurchaseFlow(Activity act, String sku, int requestCode, boolean verifyPurchase,
	                        OnIabPurchaseFinishedListener listener, String extraData);

	void consume(IPurchaseDetails itemInfo, OnConsumeFinishedListener listener);

	void startSetup(OnIabSetupFinishedListener onIabSetupFinishedListener);

	void queryInventoryAsync(QueryInventoryFinishedListener queryInventoryFinishedListener);

	boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	void restartSetup(OnIabSetupFinishedListener iabSetupFinishedListener);

	boolean isSetupDone();

}
