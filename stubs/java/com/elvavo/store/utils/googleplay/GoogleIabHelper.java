// Stand-in for the SDK's Google Play in-app billing helper (Play Billing v3, IInAppBillingService), which
// cannot be had here: billing is always unavailable, so every purchase stays unpaid.
package com.elvavo.store.utils.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elvavo.Log;
import com.elvavo.store.StoreType;
import com.elvavo.store.dto.IPurchaseDetails;
import com.elvavo.store.dto.IabResult;
import com.elvavo.store.utils.IInAppBillingHelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Google Play in-app billing for the storefront. The Play Billing v3 service (its AIDL interface
 * com.android.vending.billing.IInAppBillingService) is not part of this build, so setup always ends
 * with BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: no purchase is ever reported, every paid item
 * stays unpaid, and the server-side checkout/claim verification is never bypassed.
 */
public class GoogleIabHelper implements IInAppBillingHelper {

    private static final String TAG = "GoogleIabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static final String[] RESPONSE_DESCRIPTIONS = {
            "0:OK", "1:User Canceled", "2:Service Unavailable", "3:Billing Unavailable",
            "4:Item unavailable", "5:Developer Error", "6:Error", "7:Item Already Owned",
            "8:Item not owned"
    };

    private final Context context;
    private final String base64PublicKey;
    private IabResult setupResult;
    private boolean disposed;

    public GoogleIabHelper(Context context, String base64PublicKey) {
        this.context = context == null ? null : context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    /**
     * @return a readable description of a billing response code.
     */
    public static String getResponseDesc(int code) {
        if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length) {
            return RESPONSE_DESCRIPTIONS[code];
        }
        return code + ":Unknown";
    }

    private IabResult unavailable(String what) {
        return new GoogleIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, what).toIabResult();
    }

    @Override
    public void startSetup(OnIabSetupFinishedListener listener) {
        if (setupResult == null) {
            Log.w(TAG, "Google Play billing service is not available");
            setupResult = unavailable("Billing service unavailable on device.");
        }
        listenSetup(listener);
    }

    @Override
    public void listenSetup(OnIabSetupFinishedListener listener) {
        if (listener != null && setupResult != null) {
            listener.onIabSetupFinished(setupResult);
        }
    }

    @Override
    public IabResult getIabSetupResult() {
        return setupResult;
    }

    @Override
    public StoreType getStoreType() {
        return StoreType.GooglePlay;
    }

    @Override
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        if (listener != null) {
            listener.onQueryInventoryFinished(unavailable("Cannot query inventory."), null);
        }
    }

    @Override
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, boolean isSubscription,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (listener != null) {
            listener.onIabPurchaseFinished(unavailable("Cannot buy " + sku + "."), null);
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // No purchase flow is ever started, so no activity result belongs to this helper.
        return false;
    }

    @Override
    public Map<String, String> queryPricesForItems(@Nonnull List<String> itemIds) {
        return Collections.emptyMap();
    }

    @Override
    public void consumeAsync(IPurchaseDetails purchase, OnConsumeFinishedListener listener) {
        if (listener != null) {
            listener.onConsumeFinished(purchase, unavailable("Cannot consume."));
        }
    }

    @Override
    public void dispose() {
        disposed = true;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }
}
