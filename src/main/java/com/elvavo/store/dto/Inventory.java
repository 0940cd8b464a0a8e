package com.elvavo.store.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manage all the details of items that available and owned by users for this applications
 */
public class Inventory {
	/**
	 * Both maps are keyed by item id, so adding a second entry with the same id replaces the
	 * first. Each id holds at most one detail and one purchase.
	 */
	private Map<String, IPayItemDetails> skuDetails;
	private Map<String, IPurchaseDetails> purchases;

	public Inventory() {
		this.skuDetails = new HashMap<String, IPayItemDetails>();
		this.purchases = new HashMap<String, IPurchaseDetails>();
	}

	/**
	 * Get retrieved IPayItemDetails related to itemId
	 *
	 * @param itemId Item id to get item details from
	 * @return IPayItemDetails
	 */
	public IPayItemDetails getPayItemDetails(String itemId) {
		return this.skuDetails.get(itemId);
	}

	/**
	 * Get IPurchaseDetails related to itemId
	 *
	 * @param itemId Item id to get purchase details from
	 * @return IPurchaseDetails
	 */
	public IPurchaseDetails getPurchase(String itemId) {
		return this.purchases.get(itemId);
	}

	/**
	 * Check if this item has IPurchaseDetails
	 *
	 * @param itemId Item id to check
	 * @return True/False
	 */
	public boolean hasPurchase(String itemId) {
		return this.purchases.containsKey(itemId);
	}

	/**
	 * Check if this item has IPayItemDetails available
	 *
	 * @param itemId Item id to check
	 * @return True/False
	 */
	public boolean hasDetails(String itemId) {
		return this.skuDetails.containsKey(itemId);
	}

	/**
	 * Remove this purchase from Inventory.
	 *
	 * @param itemId Item id to remove
	 */
	public void erasePurchase(String itemId) {
		// Erasing an id that has no purchase does nothing.
		if (this.purchases.containsKey(itemId)) {
			this.purchases.remove(itemId);
		}
	}

	/**
	 * Get list of all item id that is owned by user.
	 *
	 * @return List of item id that this is user own
	 */
	public List<String> getAllOwnedSkus() {
		// Returns a new list, so callers may change it without touching the inventory. Order
		// follows the HashMap and is not fixed.
		return new ArrayList<String>(this.purchases.keySet());
	}

	/**
	 * Get list of all item id base on specific item type (inapp, subs...etc) that is owned by user.
	 *
	 * @param itemType Item type filter
	 * @return List of item id that this is user own
	 */
	public List<String> getAllOwnedSkus(String itemType) {
		List<String> result = new ArrayList<String>();
		// Every stored purchase needs a non-null item type here. A null itemType argument simply
		// matches nothing.
		for (IPurchaseDetails purchaseDetails : purchases.values()) {
			if (purchaseDetails.getItemType().equals(itemType)) {
				result.add(purchaseDetails.getItemId());
			}
		}
		return result;
	}

	/**
	 * Get list of all IPurchaseDetails that are known to this Inventory.
	 *
	 * @return List of all IPurchaseDetails
	 */
	public List<IPurchaseDetails> getAllPurchases() {
		return new ArrayList<IPurchaseDetails>(this.purchases.values());
	}

	/**
	 * Add new item details to this Inventory.
	 *
	 * @param details IPayItemDetails to add
	 */
	public void addSkuDetails(IPayItemDetails details) {
		// The key is taken from the details themselves, and a null argument throws
		// NullPointerException.
		this.skuDetails.put(details.getItemId(), details);
	}

	/**
	 * Add new purchase to this Inventory.
	 *
	 * @param purchaseDetails IPurchaseDetails to add
	 */
	public void addPurchase(IPurchaseDetails purchaseDetails) {
		// A later purchase for the same item id overwrites the earlier one.
		this.purchases.put(purchaseDetails.getItemId(), purchaseDetails);
	}
}
