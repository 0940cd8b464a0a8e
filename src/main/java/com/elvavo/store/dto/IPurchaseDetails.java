package com.elvavo.store.dto;

/**
 * Common Interface for In-App-Purchase purchase details from all vendors.<br>
 */
public interface IPurchaseDetails {
	/**
	 *
	 * @return Item type. e.g: inapp, subs, etc..
	 */
	String getItemType();
	/**
	 *
	 * @return Order id.
	 */
	String getOrderId();
	/**
	 * Package name of client application who requested purchase.
	 *
	 * @return Package name of client application who requested purchase.
	 */
	String getPackageName();
	/**
	 *
	 * @return Product/item id.
	 */
	String getItemId();
	/**
	 *
	 * @return Purchase time.
	 */
	long getPurchaseTime();
	/**
	 *
	 * @return Purchase state.
	 */
	int getPurchaseState();
	/**
	 *
	 * @return A developer-specified string that contains supplemental
	 * information about an order.
	 */
	String getDeveloperPayload();
	/**
	 *
	 * @return A token that identifies this purchase.
	 */
	String getToken();
	/**
	 * Get signature set for this Purchase.
	 *
	 * @return Signature for this purchase.
	 */
	String getSignature();
	/**
	 * Get original json for this purchase.
	 *
	 * @return Original json.
	 */
	String getOriginalJson();
}
