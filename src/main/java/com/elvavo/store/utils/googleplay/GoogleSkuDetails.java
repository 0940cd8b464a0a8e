/*
 * Parses one store item JSON string into the IPayItemDetails fields and keeps the raw text for
 * toString; the item type comes from the caller and defaults to in-app.
 */
package com.elvavo.store.utils.googleplay;

import com.elvavo.store.dto.IPayItemDetails;
import com.elvavo.store.utils.IInAppBillingHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSkuDetails implements IPayItemDetails {
	private final String itemType;
	private final String itemId;
	/**
	 * Type as written in the store JSON, kept apart from the caller-supplied itemType.
	 */
	private final String type;
	private final String price;
	private final String title;
	private final String description;
	private final String rawJson;

	public GoogleSkuDetails(String jsonSkuDetails) throws JSONException {
		this(IInAppBillingHelper.ITEM_TYPE_INAPP, jsonSkuDetails);
	}

	public GoogleSkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		this.itemType = itemType;
		rawJson = jsonSkuDetails;
		// An unparsable string makes the JSONObject constructor throw JSONException, so no partly
		// built object escapes.
		JSONObject json = new JSONObject(rawJson);
		// optString gives an empty string for absent keys, so these fields are never null; the
		// store's productId key becomes the item id.
		itemId = json.optString("productId");
		type = json.optString("type");
		price = json.optString("price");
		title = json.optString("title");
		description = json.optString("description");
	}
	
	@Override
	public String getItemType() {
		return itemType;
	}

	@Override
	public String getItemId() {
		return itemId;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getPrice() {
		return price;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + rawJson;
	}
}
