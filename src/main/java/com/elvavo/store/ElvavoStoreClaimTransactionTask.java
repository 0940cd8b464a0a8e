/*
 * Retries a store transaction that was left in the Paid state. If the storefront manager singleton
 * exists, it sets up Google Play billing and, once setup succeeds, asks the manager to purchase
 * again an item built from the transaction's item id. A missing manager or any other state is only
 * logged.
 */
package com.elvavo.store;

import com.elvavo.Log;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.connect.task.ElvavoChannelTask;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.store.dto.IabResult;
import com.elvavo.store.utils.IInAppBillingHelper;

import javax.annotation.Nonnull;

public class ElvavoStoreClaimTransactionTask implements ElvavoChannelTask {
    private final DBStoreTransaction transaction;

    public ElvavoStoreClaimTransactionTask(@Nonnull DBStoreTransaction failedTransaction) {
        transaction = failedTransaction;
    }

    @Override
    public void run() {
        DBStoreTransaction.TransactionState transactionState = transaction.getTransactionState();
        final String transactionId = transaction.getTransactionId();

        // Only Paid transactions are resent; every other state is logged and skipped.
        if (transactionState == DBStoreTransaction.TransactionState.Paid) {
            Log.d("Resend paid transaction" + transactionId);

            final ElvavoStorefrontManager storefrontManager = ElvavoStorefrontManager.getInstance();
            if (storefrontManager == null) {
                Log.d("Skip. storefrontManager is not ready. " + transactionId);
            } else {
                // The purchase runs only after billing setup reports success; a failed setup is
                // logged and nothing is retried.
                storefrontManager.enterPaymentService(StoreType.GooglePlay, new IInAppBillingHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        if (result.isSuccess()) {
                            // The item carries only the transaction's item id and a fixed price
                            // string, and the purchase passes null for the other two arguments.
                            ServerItem item = new ServerItem();
                            item.setIdentifier(transaction.getItemId());
                            item.setPrice("$1");

                            storefrontManager.purchaseItem(item, null, null);
                        } else {
                            Log.d("Skip. storefrontManager is not ready. " + transactionId);
                        }
                    }
                });
            }
        } else {
            Log.d("Skip. Transaction " + transactionId + " already is : " + transactionState);
        }
    }
}
