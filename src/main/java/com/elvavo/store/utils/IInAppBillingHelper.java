package com.elvavo.store.utils;

import android.app.Activity;
import android.content.Intent;

import com.elvavo.store.StoreType;
import com.elvavo.store.dto.IPurchaseDetails;
import com.elvavo.store.dto.IabResult;
import com.elvavo.store.dto.Inventory;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Store-neutral in-app billing helper. Setup, inventory queries, purchases and consumption report
 * back through the listener interfaces below rather than by return value. A purchase started with
 * launchPurchaseFlow finishes only after the activity's result is passed to handleActivityResult,
 * with the same request code. getIabSetupResult gives the setup outcome, and isDisposed tells
 * whether dispose has already run.
 */
public interface IInAppBillingHelper {

	/**
	 * Callback that notifies when a purchase is finished.
	 */
	public interface OnIabPurchaseFinishedListener {

		/**
		 * Called to notify that an in-app purchase finished.
		 *
		 * @param result The result of the purchase.
		 * @param info The purchase information
		 */
		void onIabPurchaseFinished(IabResult result, IPurchaseDetails info);
	}

	/**
	 * Callback that notifies when a query is completed.
	 */
	public interface QueryInventoryFinishedListener {

		/**
		 * Called to notify that query inventory is finished.
		 *
		 * @param result The result of the operation.
		 * @param inventory The inventory
		 */
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	/**
	 * Callback that notifies when a consumption is finished.
	 */
	public interface OnConsumeFinishedListener {

		/**
		 * Called to notify that a consumption has finished.
		 *
		 * @param purchase The purchase that was (or was to be) consumed.
		 * @param result The result of the consumption operation.
		 */
		void onConsumeFinished(IPurchaseDetails purchase, IabResult result);
	}

	/**
	 * Callback that notifies that multiple consumption is finished.
	 */
	public interface OnConsumeMultiFinishedListener {

		/**
		 * Called to notify that multiple consumption has finished
		 *
		 * @param purchases Consumed purchases
		 * @param results Consumption results
		 */
		void onConsumeMultiFinished(List<IPurchaseDetails> purchases, List<IabResult> results);
	}

	/**
	 * Callback for setup of InAppBillingHelper.
	 */
	public interface OnIabSetupFinishedListener {

		/**
		 * Called to notify that setup has been completed.
		 *
		 * @param result The result of the setup process.
		 */
		void onIabSetupFinished(IabResult result);
	}

	/**
	 * Item type strings shared by store implementations; GoogleSkuDetails uses ITEM_TYPE_INAPP
	 * when no type is given. Interface fields are implicitly public, static and final.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String ITEM_TYPE_SUBS = "subs";

	void listenSetup(OnIabSetupFinishedListener listener);

	/**
	 * Starts the setup process.
	 * You will be notified through the listener when the setup process is complete.
	 *
	 * @param listener The listener to notify when the setup process is complete.
	 */
	void startSetup(OnIabSetupFinishedListener listener);

	/**
	 * Clean Up the InAppBillingHelper.
	 */
	void dispose();

	/**
	 * This should be called from the onActivityResult() method of the activity.
	 *
	 * @param requestCode Request code of the activity result
	 * @param resultCode Result code of the activity result
	 * @param data Result data
	 * @return Whether the result was handled.
	 */
	boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 *
	 * @return The result of the setup process.
	 */
	IabResult getIabSetupResult();

	/**
	 *
	 * @return Returns the store type.
	 */
	StoreType getStoreType();

	/**
	 * Queries the inventory asynchronously.
	 *
	 * @param listener The listener to notify when the query finishes.
	 */
	void queryInventoryAsync(QueryInventoryFinishedListener listener);

	/**
	 * Initiate the UI flow to purchase an item.
	 *
	 * @param act The calling activity
	 * @param sku The sku of the item to purchase
	 * @param requestCode A request code (to differentiate from other responses --
	 *   see onActivityResult() )
	 * @param isSubscription Whether the item is a subscription
	 * @param listener The listener to notify when the purchase process finishes
	 * @param extraData Extra data.
	 */
	void launchPurchaseFlow(Activity act, String sku, int requestCode,
								   boolean isSubscription,
								   OnIabPurchaseFinishedListener listener,
								   String extraData);

	/**
	 * Checks if this is disposed.
	 * @return Disposed state.
	 */
	boolean isDisposed();


	/**
	 * itemIds must not be null. Unlike the async methods, this returns its map directly instead of
	 * through a listener.
	 */
	Map<String, String> queryPricesForItems(@Nonnull List<String> itemIds);

	/**
	 * Asynchronous wrapper for consuming a single item.
	 *
	 * @param purchase  Purchase to consume.
	 * @param listener  Listener that notifies when the consumption operation finishes.
	 */
	void consumeAsync(IPurchaseDetails purchase, OnConsumeFinishedListener listener);
}
