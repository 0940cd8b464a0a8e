/*
 * Builds the billing helper for a store type: GooglePlay yields a helper built with that type's
 * public key, and every other type returns null.
 */
package com.elvavo.store;

import android.content.Context;

import com.elvavo.store.utils.IInAppBillingHelper;
import com.elvavo.store.utils.googleplay.GoogleIabHelper;

class InAppBillingHelperFactory {
    public static IInAppBillingHelper createHelper(StoreType storeType, Context context) {
        IInAppBillingHelper iabHelper = null;

        switch (storeType) {
            case GooglePlay:
                iabHelper = new GoogleIabHelper(context, StoreType.GooglePlay.getPublicKey());
                break;

            default:
                break;
        }

        return iabHelper;
    }
}
