package com.elvavo.store.dto;

/**
 * Common Interface for In-App-Purchase Item details from all vendors.<br>
 */
public interface IPayItemDetails {
	/**
	 *
	 * @return Item type. e.g: inapp, subs, etc..
	 */
	String getItemType();
	/**
	 *
	 * @return Item Id.
	 */
	String getItemId();
	/**
	 *
	 * @return Item type as given by the store.
	 */
	String getType();
	/**
	 * Gets the formatted price.
	 *
	 * @return Formatted price
	 */
	String getPrice();
	/**
	 *
	 * @return Item Title.
	 */
	String getTitle();
	/**
	 *
	 * @return Item Description.
	 */
	String getDescription();
}
