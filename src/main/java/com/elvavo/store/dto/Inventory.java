/*
 * Holds store items and purchase records in memory, each map keyed by its record's own identifier,
 * and links a purchase to its item through the purchase's item id.
 */
package com.elvavo.store.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

	private Map<String, IPayItemDetails> payItems             = new HashMap<String, IPayItemDetails>();
	private Map<String, IPurchaseDetails> purchases     = new HashMap<String, IPurchaseDetails>();
	
	public Inventory(){

	}
	
	public IPayItemDetails getPayItem(String itemId){
		return payItems.get(itemId);
	}
	
	public IPurchaseDetails getPurchase(String purchaseId){
		return purchases.get(purchaseId);
	}
	
	/**
	 * Scans every purchase and collects those whose item id equals itemId. The result is empty
	 * when none match, and its order follows HashMap iteration.
	 */
	public List<String> getPurchaseIdsOfType(String itemId){

		List<String> purchaseIds = new ArrayList<String>();
		for(IPurchaseDetails iPurchaseDetails : purchases.values()){
			if(iPurchaseDetails.getItemId().equals(itemId))
				purchaseIds.add(iPurchaseDetails.getPurchaseId());
		}
		
		return purchaseIds;
	}
	
	/**
	 * An item whose identifier is already present replaces the earlier entry.
	 */
	public void addPayItem(IPayItemDetails payItemDetails) {
		payItems.put(payItemDetails.getItemId(), payItemDetails);
	}
	
	public void addPurchase(IPurchaseDetails purchaseDetails) {
		purchases.put(purchaseDetails.getPurchaseId(), purchaseDetails);
	}
}
