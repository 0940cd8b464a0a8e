/*
 * Runs one purchase of a store item: a server checkout, payment through the billing helper for
 * paid items, a server claim, and for paid items a consume with the store. Progress is stored in a
 * transaction record whose state lets a later runner resume from the step after the last one
 * saved. start either resumes an existing record by its state or saves a pending-purchase history
 * row and sends the checkout. Server callbacks and billing listeners move the flow on, several of
 * them by posting Handler messages, and all of them share the transaction field. finish runs at
 * most once: it removes the history row, drops the callbacks and helper, and posts the result to
 * the listener.
 */
package com.elvavo.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.elvavo.Log;
import com.elvavo.channel.ElvavoJid;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.store.CheckoutResponse;
import com.elvavo.channel.packet.store.ClaimResponse;
import com.elvavo.channel.packet.store.dto.ServerApplying;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.channel.packet.store.enums.PaymentType;
import com.elvavo.channel.packet.store.enums.SocialType;
import com.elvavo.connect.task.ElvavoStoreTaskProvider;
import com.elvavo.database.DBProcessingPurchaseTask;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.DBStoreTransaction.TransactionState;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.store.dto.IPurchaseDetails;
import com.elvavo.store.dto.IabResult;
import com.elvavo.store.dto.Inventory;
import com.elvavo.store.utils.IInAppBillingHelper;
import com.elvavo.type.ElvavoError;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Single-use runner: the caller sets the beneficiary, activity and helper, then calls start once;
 * after finish, start throws IllegalStateException.
 */
class PurchaseFlowRunner {

    /**
     * Passed to finish whenever a checkout or claim request returns a code other than
     * ElvavoError.NO_ERROR.
     */
    private static final String sendIqErrorMessage = "ElvavoConnect send IQ with error!";
    /**
     * Compared case-insensitively with the claim error message; a match marks the transaction
     * Illegal instead of raising the store task delay.
     */
    private static final String illegalReceiptMessage = "Transaction's receipt is illegal.";
    /**
     * Compared case-insensitively with the checkout error message; for the current user, a match
     * starts a resync instead of failing the flow.
     */
    private static final String alreadyBoughtMessage = "The item is already bought for the beneficiary.";
    /**
     * Request code handed to launchPurchaseFlow with the purchase launch.
     */
    private static final int purchaseRequestCode = 10000;

    /**
     * Message codes for the handler below. Each one runs a step on the handler's thread instead of
     * inside the callback that reached it.
     */
    private static final int MSG_SHOW_ALERT = 100;
    private static final int MSG_AFTER_CHECKOUT = 200;
    private static final int MSG_RESUME_PAID = 201;
    private static final int MSG_CONSUME = 202;

    /**
     * Keys of the receipt map that buildReceiptMap builds for claim requests.
     */
    private static final String receiptKey = "receipt";
    private static final String signatureKey = "signature";

    /**
     * Set by loadTransaction. It decides which checkout request startCheckout sends and which
     * beneficiary fields the checked-out transaction gets.
     */
    private enum PurchaseTarget {
        CurrentUser,
        ElvavoFriends,
        SocialFriends
    }

    // final output values
    final ElvavoStorefrontManager.OnPurchaseFinishedListener finishedListener;

    // environmental arguments
    private final ElvavoDatabase.Store.PurchaseFlowDebugFlag debugFlag;
    /**
     * finish sets this and billingHelper to null, so any callback arriving after the end finds no
     * manager or helper.
     */
    private ElvavoStorefrontManager storefrontManager;
    private IInAppBillingHelper billingHelper;
    /**
     * The activity is held only weakly, so the runner does not keep it alive; each read can yield
     * null once it has been collected.
     */
    private WeakReference<Activity> activityRef = null;

    // transaction related values
    private String beneficiaryJid;
    /**
     * Non-null only after setBeneficiaryJid. It is sent as the beneficiary of an Elvavo friend
     * checkout and stored on the transaction.
     */
    private String beneficiaryUsername;// converted from JID automatically
    private String beneficiarySocialId;
    private String beneficiarySocialName;
    private SocialType beneficiarySocialType;
    private PurchaseTarget purchaseTarget;
    /**
     * Passed to launchPurchaseFlow. It also decides whether finish shows a debug alert; it stays
     * true unless setTriggerFromUser changes it.
     */
    private boolean triggerFromUser = true;
    @Nonnull
    private final ServerItem serverItem;
    /**
     * The record the flow is working on. Checkout, claim, resume and updateTransactionState
     * replace it, and finish's listener reads its ID when the Runnable runs, not when finish is
     * called.
     */
    DBStoreTransaction transaction;

    // private helper values
    private Boolean finished = null;

    /**
     * Base inventory listener. A failed query ends the flow, so subclasses only handle a
     * successful inventory in onFinishedAction.
     */
    abstract class MyQueryInventoryFinishedListener implements IInAppBillingHelper.QueryInventoryFinishedListener {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                finish(false, "Failed to query inventory: " + result);
            } else {
                onFinishedAction(inventory);
            }
        }

        public abstract void onFinishedAction(Inventory inventory);
    }

    /**
     * The no-argument Handler is bound to the Looper of the thread that builds the runner, so
     * every step below runs on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Log.d("msg:  " + msg);

            // Codes not listed here are ignored. MSG_CONSUME reads the transaction field at
            // dispatch time rather than carrying an ID in the message.
            switch (msg.what) {
                case MSG_SHOW_ALERT:
                    showAlertDialog((String) msg.obj);
                    break;
                case MSG_AFTER_CHECKOUT:
                    afterCheckoutAction((String) msg.obj);
                    break;
                case MSG_RESUME_PAID:
                    resumeClaimActionForPaidItem((IInAppBillingHelper) msg.obj);
                    break;
                case MSG_CONSUME:
                    // Reached when a claim or resume posted MSG_CONSUME but transaction became
                    // null in between. The flow is left as it is: nothing is finished here.
                    if (transaction == null) {
                        Log.e("mTransaction is null!!! It cannot be consumed!!!");
                        return;
                    }
                    consumePaidTransaction(transaction.getTransactionId(), (IInAppBillingHelper) msg.obj);
                    break;
            }
        }

        // Consumes a claimed paid item. It reloads the record by ID without creating one, then
        // hands its item ID to consumePurchase, whose result goes to consumeListener.
        private void consumePaidTransaction(final String transactionId, final IInAppBillingHelper iabHelper) {

            if (iabHelper == null || iabHelper.isDisposed()) {
                Log.e("consumePaidTransaction : iabHelper is disposed!!");
                finish(false, "iabHelper is disposed!!");
                return;
            }

            // This debug flag stops the flow here, after the claim has set ClaimedNotConsumed, so
            // the next start resumes at consume.
            if (debugFlag == ElvavoDatabase.Store.PurchaseFlowDebugFlag.FailOnConsumeOnGooglePlay) {
                finish(false, "Debug Error : FailOnConsumeOnGooglePlay");
                return;
            }

            // The reload passes false, so no record is created for an unknown ID. A null result
            // gives a null item ID, which consumePurchase turns into a failed finish.
            transaction = ManagedObjectFactory.StoreTransaction
                    .getTransaction(transactionId, new ManagedObjectContext(), false);

            final String itemId = transaction != null ? transaction.getItemId() : null;
            consumePurchase(billingHelper, itemId, consumeListener);
        }

        // Resumes a transaction saved as Paid. It finds the item's purchase in the store inventory
        // and sends the claim again with that purchase's receipt.
        private void resumeClaimActionForPaidItem(final IInAppBillingHelper iabHelper) {

            if (iabHelper == null || iabHelper.isDisposed()) {
                Log.e("resumeClaimActionForPaidItem : iabHelper is disposed!!");
                return;
            }

            iabHelper.queryInventoryAsync(new MyQueryInventoryFinishedListener() {

                @Override
                public void onFinishedAction(Inventory inventory) {
                    final IPurchaseDetails purchaseDetails = inventory.getPurchase(serverItem
                            .getIdentifier());

                    int requestId;
                    if (debugFlag == ElvavoDatabase.Store.PurchaseFlowDebugFlag.FailOnClaim) {
                        requestId = ElvavoError.UNKNOWN.code();
                    } else if (purchaseDetails == null) {
                        requestId = ElvavoError.UNKNOWN.code();
                        ManagedObjectFactory.StoreTransaction.deleteTransaction(transaction
                                .getTransactionId());
                        transaction = null;
                        Log.e("purchaseDetails = null!");
                    } else {
                        requestId = storefrontManager.getConnect().claim(transaction.getTransactionId(),
                                claimCallback, buildReceiptMap(purchaseDetails));
                    }

                    // Only a send failure ends the flow here. A sent claim continues in
                    // claimCallback.
                    if (requestId != ElvavoError.NO_ERROR.code()) {
                        finish(false, sendIqErrorMessage);
                    }
                }
            });
        }

        // Runs after a checkout is saved, or on resume from CheckedOut. A free item goes straight
        // to claim with no receipt; a paid item opens the purchase UI.
        private void afterCheckoutAction(String transactionId) {

            if (serverItem.isFreeItem()) {//Free item
                int requestId = storefrontManager.getConnect().claim(transactionId, claimCallback, null);
                if (requestId != ElvavoError.NO_ERROR.code()) {
                    finish(false, sendIqErrorMessage);
                }

            } else {

                try {
                    // Thrown so that a missing ID goes through the same catch as a failed launch:
                    // the background flag is reset and the flow fails.
                    if (transactionId == null) {
                        throw new NullPointerException("afterCheckoutAction - transactionId is null!!");
                    }

                    // Stays set while the purchase UI is open. purchaseFinishedListener clears it
                    // on every result, and the catch clears it if the launch throws.
                    storefrontManager.getConnect().setKeepConnectedInBackground(true);

                    // The activity may already be gone, so null can be passed to
                    // launchPurchaseFlow; any exception this causes ends in the catch.
                    Activity activity = activityRef != null ? activityRef.get() : null;

                    // The transaction ID is the last argument. purchaseFinishedListener and
                    // consumeListener read the purchase's developer payload as that ID.
                    billingHelper.launchPurchaseFlow(
                            activity,
                            serverItem.getIdentifier(),
                            purchaseRequestCode,
                            isTriggerFromUser(),
                            purchaseFinishedListener,
                            transactionId);
                } catch (Exception e) {
                    storefrontManager.getConnect().setKeepConnectedInBackground(false);

                    Log.e("mHelper.launchPurchaseFlow:" + e.toString());
                    finish(false, "mHelper.launchPurchaseFlow: " + e.getMessage());
                }
            }
        }

        // Debug aid posted by finish. It does nothing if no activity was set or the activity was
        // collected.
        private void showAlertDialog(String msg) {
            Log.d("Showing alert dialog: " + msg);

            if (activityRef == null)
                return;

            Context context = activityRef.get();

            if (context == null)
                return;

            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setMessage(msg);
            alert.setNeutralButton("OK", null);
            alert.create().show();
        }
    };

    /**
     * Handles the server's checkout reply. It creates or loads the local record under the returned
     * ID, fills in item and beneficiary, saves it, then posts MSG_AFTER_CHECKOUT.
     */
    private IElvavoStorefrontIQCallback<CheckoutResponse> checkoutCallback = new IElvavoStorefrontIQCallback<CheckoutResponse>() {

        @Override
        public void onResult(final CheckoutResponse response) {
            final String transactionId = response.getTransactionId();
            // Both null and "" are rejected, since the ID keys the local record and later becomes
            // the developer payload.
            if (Strings.isNullOrEmpty(transactionId)) {
                final String errorMsg = "Error on check out! Got empty transaction ID : "
                        + transactionId;
                Log.d(errorMsg);
                onMessageIgnored(errorMsg);
                finish(false, errorMsg);
                return;
            }

            ManagedObjectContext context = new ManagedObjectContext();
            // true lets the factory create the record when none exists; null means even that
            // failed.
            transaction = ManagedObjectFactory.StoreTransaction.getTransaction(transactionId,
                    context, true);
            if (transaction == null) {
                final String errorMsg = "Cannot create a transaction for transactionId: "
                        + transactionId;
                Log.d(errorMsg);
                onMessageIgnored(errorMsg);
                finish(false, errorMsg);
                return;
            }

            // CheckedOut is saved first, so if the flow stops before payment, the next start
            // resumes at afterCheckoutAction.
            transaction.setTransactionState(TransactionState.CheckedOut);
            transaction.setItemId(serverItem.getIdentifier());
            transaction.setIconUrl(serverItem.getIcon());

            // CurrentUser sets no beneficiary, which keeps the record findable by the item-ID-only
            // lookup in loadTransaction.
            switch (purchaseTarget) {
                case ElvavoFriends:
                    transaction.setBeneficiaryId(beneficiaryUsername);
                    break;

                case SocialFriends:
                    transaction.setBeneficiaryId(beneficiarySocialId);
                    transaction.setBeneficiaryType(beneficiarySocialType);
                    break;
            }

            // Paid items need a live helper, both for the store type saved here and for the
            // purchase launch that follows.
            if (!serverItem.isFreeItem()) {

                if (billingHelper == null || billingHelper.isDisposed()) {
                    finish(false, "IAB helper disposed");
                    onMessageIgnored("IabHelper disposed");
                    return;
                }

                transaction.setStoreType(billingHelper.getStoreType());
            }

            ManagedObjectFactory.StoreTransaction.setCategoriesToTransaction(transactionId,
                    serverItem.getCategories(), context);

            // The next step is posted only after the save succeeds. Otherwise a resume could not
            // find the CheckedOut record.
            if (context.saveContext()) {

                Message message = handler.obtainMessage(MSG_AFTER_CHECKOUT, 0, 0,
                        transactionId);
                handler.sendMessage(message);

            } else {
                finish(false, "DB error!!! Cannot check out transaction.");
            }
        }

        // For the current user, an already-bought error triggers a resync of the user's applyings
        // and a new lookup, so a purchase made earlier can be resumed or reported.
        @Override
        public void onError(ElvavoIQ error) {

            if (purchaseTarget == PurchaseTarget.CurrentUser && alreadyBoughtMessage.equalsIgnoreCase
                    (error.getError().getMessage())) {
                storefrontManager.syncMyApplyings
                        (new ElvavoStorefrontManager.OnGetMyApplyingFinishedListener() {

                            @Override
                            public void onFinished(boolean isSuccessful) {

                                // After a successful sync, a purchased record finishes with
                                // success and any other record resumes by its state. A failed sync
                                // or a missing record fails the flow.
                                if (isSuccessful && loadTransaction()) {

                                    if (transaction.isPurchased()) {
                                        finish(true, "Resumed purchased item : " + serverItem.getIdentifier());
                                    } else {
                                        resumeTransaction();
                                    }

                                } else {
                                    final String msg = "Check Out Request Failed! Get transactionID error! " +
                                            "item: " + serverItem.getIdentifier();
                                    onMessageIgnored(msg);
                                    finish(false, msg);
                                }
                            }
                        }, true);

            } else {

                // Any other checkout error, or the same error for a beneficiary, ends the flow
                // with the server's message.
                onMessageIgnored(error.getError().getMessage());
                finish(false, error.getError().getMessage());
            }
        }
    };
    /**
     * Receives the store's purchase result. On success it makes sure the local record matches the
     * purchase's developer payload, marks it Paid and sends the claim with the receipt.
     */
    private IInAppBillingHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IInAppBillingHelper.OnIabPurchaseFinishedListener() {

        public void onIabPurchaseFinished(IabResult result, IPurchaseDetails purchase) {
            Log.d("Purchase finished: " + result + ", purchase: " + purchase);

            storefrontManager.getConnect().setKeepConnectedInBackground(false);

            // On failure, both the in-memory record and the record named by the purchase's payload
            // are deleted, so a new start checks out again instead of resuming.
            if (result.isFailure()) {
                if (transaction != null) {
                    String transactionId = transaction.getTransactionId();
                    boolean isDeleted = ManagedObjectFactory.StoreTransaction.deleteTransaction
                            (transactionId);
                    transaction = null;
                    Log.e("Deleted transaction as canceled payment : " + transactionId + "->" +
                            isDeleted);
                }

                if (purchase != null) {
                    String transactionId = purchase.getDeveloperPayload();
                    boolean isDeleted = ManagedObjectFactory.StoreTransaction.deleteTransaction
                            (transactionId);

                    Log.e("Deleted transaction as canceled payment : " + transactionId + "->" +
                            isDeleted);
                }

                finish(false, "Error purchasing: " + result);

            } else {

                // The payload names a different transaction. The flow goes on only if the purchase
                // is for the same item ID as the current record; any other mismatch fails.
                if (!isPurchaseForCurrentTransaction(purchase)) {

                    if (purchase == null || purchase.getItemId() == null || 
                            transaction == null || !purchase.getItemId().equals(transaction.getItemId()))
                    {
                        finish(false, "Error purchasing. purchase cannot be identified.");
                        return;
                    }

                    Log.w("Cannot verify purchase: " + purchase.getItemId() + "|" + 
                            purchase.getDeveloperPayload() + " which should be purchased before");

                    // The record named by the payload is loaded or created, and the current
                    // record's icon, names, store type and the item's categories are copied into
                    // it. It is saved as CheckedOut and then set to Paid below.
                    ManagedObjectContext context = new ManagedObjectContext();
                    DBStoreTransaction tx = ManagedObjectFactory.StoreTransaction.getTransaction(
                            purchase.getDeveloperPayload(), context, true);

                    if (tx == null) {
                        Log.d("[mPurchaseFinishedListener] - Cannot resume the purchase transaction for " +
                                "transactionId:" + purchase.getDeveloperPayload());
                        Log.w("Maybe the device memory is full.");
                        finish(false, "DB error cannot resume the purchase transaction: " +
                                purchase.getDeveloperPayload());
                        return;
                    }

                    tx.setItemId(purchase.getItemId());
                    tx.setIconUrl(transaction.getIconUrl());
                    tx.setNames(transaction.getNames());
                    tx.setStoreType(transaction.getStoreType());
                    tx.setTransactionState(TransactionState.CheckedOut);
                    ManagedObjectFactory.StoreTransaction.setCategoriesToTransaction(
                            tx.getTransactionId(), serverItem.getCategories(), context);

                    if (!context.saveContext()) {
                        Log.e("DB error cannot save the restored transaction!");
                        finish(false, "DB error cannot save the restored transaction!");
                        return;
                    }

                    // Only after the payload-named record is saved is the current one deleted and
                    // replaced, so at most one record is left for this purchase.
                    ManagedObjectFactory.StoreTransaction.deleteTransaction(transaction.getTransactionId());
                    transaction = tx;
                }

                Log.d("Purchase successful.");
                String tranId = purchase.getDeveloperPayload();

                // The record is saved as Paid before the claim is sent, so a failed claim is
                // resumed by resumeClaimActionForPaidItem with the receipt rebuilt from the
                // inventory.
                if (updateTransactionState(tranId, TransactionState.Paid)) {
                    //attempt to claim item
                    Map<String, String> receipt = buildReceiptMap(purchase);
                    int requestId;
                    if (debugFlag == ElvavoDatabase.Store.PurchaseFlowDebugFlag.FailOnClaim) {
                        requestId = ElvavoError.UNKNOWN.code();
                    } else {
                        requestId = storefrontManager.getConnect().claim(tranId, claimCallback, receipt);
                    }

                    if (requestId != ElvavoError.NO_ERROR.code()) {
                        finish(false, sendIqErrorMessage);
                    }
                } else {
                    finish(false, "Failed to update purchased transaction!");
                }
            }
        }
    };
    /**
     * Handles the server's claim reply. It stores the returned applying as Claimed for free items,
     * which ends the flow, or as ClaimedNotConsumed for paid items, which posts the consume step.
     */
    private IElvavoStorefrontIQCallback<ClaimResponse> claimCallback = new IElvavoStorefrontIQCallback<ClaimResponse>() {

        public void onResult(ClaimResponse response) {
            ServerApplying applying = response.getApplying();

            if (serverItem.isFreeItem()) {
                transaction = ManagedObjectFactory.StoreTransaction.updateTransaction(applying,
                        TransactionState.Claimed, false);
                if (transaction == null) {
                    finish(false, "Failed to update claim free transaction!");
                } else {
                    finish(true, "Finished the free item purchase : " +
                            serverItem.getIdentifier());
                }

            } else {
                // ClaimedNotConsumed is saved before consuming, so a consume failure is resumed at
                // MSG_CONSUME instead of claiming again.
                transaction = ManagedObjectFactory.StoreTransaction.updateTransaction(applying,
                        TransactionState.ClaimedNotConsumed, false);
                if (transaction == null) {
                    finish(false, "Failed to update claim paid transaction!");
                } else {
                    Message message = handler.obtainMessage(MSG_CONSUME, 0, 0, billingHelper);
                    handler.sendMessage(message);
                }
            }

            // Called for every successful claim, free or paid, even when the record update above
            // failed.
            ElvavoStoreTaskProvider.getInstance().resetDelay();
        }

        @Override
        public void onError(ElvavoIQ error) {
            String msg = error.getError().getMessage();
            // A receipt the server rejects marks the record Illegal. For a paid item, the purchase
            // is also consumed with the store before the flow fails inside the consume callback,
            // and the return skips the finish below.
            if (illegalReceiptMessage.equalsIgnoreCase(msg)) {
                Log.e("Got an illegal transaction!!");
                markTransactionIllegal(transaction);

                if (!serverItem.isFreeItem()) {
                    Log.e("Got an illegal transaction for paid item! Don't try to make a fake transaction!");
                    consumePurchase(billingHelper, serverItem.getIdentifier(), new IInAppBillingHelper.OnConsumeFinishedListener() {
                        @Override
                        public void onConsumeFinished(IPurchaseDetails purchase, IabResult result) {

                            if (result.isFailure()) {
                                Log.w("Failed transaction consumed with result failed!");
                            } else {
                                Log.d("Failed transaction consumed.");
                            }

                            finish(false, "Error transaction: " + purchase.getDeveloperPayload());
                        }
                    });
                    return;
                }

            } else {
                // Other claim errors raise the store task delay only when that task is not
                // running, then fail the flow below.
                ElvavoStoreTaskProvider taskProvider = ElvavoStoreTaskProvider.getInstance();

                if (!taskProvider.isRunning()) {
                    Log.d("Error on sending claim request. Increase Store task delay");
                    taskProvider.increaseDelay();
                }
            }

            finish(false, "Claim Request Failed!\n" + msg);
        }
    };

    /**
     * Final paid step. After the store confirms the consume, the record named by the payload moves
     * to Claimed and the flow ends with success.
     */
    private IInAppBillingHelper.OnConsumeFinishedListener consumeListener = new IInAppBillingHelper.OnConsumeFinishedListener() {

        public void onConsumeFinished(IPurchaseDetails purchase, IabResult result) {

            if (result.isFailure()) {
                String errorMessage = "Failed to consume purchase: " + result;
                finish(false, errorMessage);

            } else {
                String transactionId = purchase.getDeveloperPayload();
                // updateTransactionState refuses Paid to Claimed. A record still Paid is set back
                // to CheckedOut, the flow finishes with failure, and this call returns false.
                if (updateTransactionState(transactionId, TransactionState.Claimed)) {
                    finish(true, "Finished the purchase : " + serverItem.getIdentifier());
                } else {
                    finish(false, "Failed to update consumed transaction!");
                }
            }
        }
    };

    /**
     * The debug flag is read once from stored settings. Null, "", or a name valueOf does not know
     * (its exception is caught and logged) leaves it Normal.
     */
    protected PurchaseFlowRunner(@Nonnull ServerItem serverItem, @Nonnull ElvavoStorefrontManager storeManager,
                                 @Nullable ElvavoStorefrontManager.OnPurchaseFinishedListener finishedListener) {
        this.serverItem = serverItem;
        this.storefrontManager = storeManager;
        this.finishedListener = finishedListener;

        String rawFlag = ElvavoDatabase.Store.StoreDebugPurchaseFlag.value();
        ElvavoDatabase.Store.PurchaseFlowDebugFlag flag = ElvavoDatabase.Store.PurchaseFlowDebugFlag.Normal;
        try {
            if (!Strings.isNullOrEmpty(rawFlag)) {
                flag = ElvavoDatabase.Store.PurchaseFlowDebugFlag.valueOf(rawFlag);
            }
        } catch (Exception e) {
            Log.e("Error on getting debug flag.", e);
        }
        this.debugFlag = flag;
    }

    /**
     * The activity is wrapped even when null, so activityRef is non-null after this call but get()
     * may return null.
     */
    protected void setActivityAndBillingHelper(@Nullable Activity activity,
                                               @Nullable IInAppBillingHelper helper) {
        activityRef = new WeakReference<Activity>(activity);
        billingHelper = helper;
    }

    /**
     * beneficiaryJid keeps the raw string, which keys the purchase-history row; the username from
     * ElvavoJid is what checkout sends.
     */
    protected void setBeneficiaryJid(String jidStr) {
        beneficiaryJid = jidStr;

        ElvavoJid jid = new ElvavoJid(jidStr);
        // A non-null username here makes loadTransaction choose the Elvavo friend target.
        beneficiaryUsername = jid.getUsername();
    }

    /**
     * A non-null social type requires both the ID and the name, or start finishes at once with
     * failure.
     */
    protected void setSocialBeneficiary(String socialID, String name, SocialType socialType) {
        beneficiarySocialId = socialID;
        beneficiarySocialName = name;
        beneficiarySocialType = socialType;
    }

    public void setTriggerFromUser(boolean triggerFromUser) {
        this.triggerFromUser = triggerFromUser;
    }

    public boolean isTriggerFromUser() {
        return this.triggerFromUser;
    }

    /**
     * Checks run in order: finished, running, then arguments. A missing argument calls finish
     * before the runner has run, so isFinished becomes true and a later start throws.
     */
    public void start() {

        if (isFinished()) {
            throw new IllegalStateException(PurchaseFlowRunner.class.getSimpleName() +
                    " has finished, so it cannot be used.");
        }

        if (isRunning()) {
            throw new IllegalStateException(PurchaseFlowRunner.class.getSimpleName() +
                    " is runnig already. No mutiple run is allowed.");
        }

        // A paid item needs a billing helper, and a social beneficiary needs its ID and name. A
        // free item may have no helper.
        if (storefrontManager == null || (!serverItem.isFreeItem() && billingHelper == null) ||
                (beneficiarySocialType != null && (beneficiarySocialId == null || beneficiarySocialName == null))) {
            finish(false, "Some argument is not provided");
            return;
        }

        // false marks the runner as running. It must be set before any step can call finish or
        // post a message.
        finished = false;
        if (loadTransaction()) {

            // Finished with null success rather than true, so the listener can tell an item bought
            // earlier from one bought by this run.
            if (transaction.isPurchased()) {
                finish(null, "The item : " + transaction.getItemId() + " finished the whole " +
                        "purchase flow before.");
            } else {
                resumeTransaction();
            }

        } else {
            // The history row is saved before the checkout, and finish removes it on every ending,
            // including a failed send.
            recordPurchaseFlowHistory();
            int requestId = startCheckout();
            if (requestId != ElvavoError.NO_ERROR.code()) {
                finish(false, sendIqErrorMessage);
            }
        }
    }

    /**
     * Picks the purchase target from the beneficiary fields: a Elvavo username first, then a social
     * type, else the current user. It then looks up an existing transaction for the item and that
     * beneficiary and returns whether one exists. startCheckout relies on the target set here.
     */
    private boolean loadTransaction() {
        ManagedObjectContext context = new ManagedObjectContext();
        if (beneficiaryUsername != null) {
            transaction = ManagedObjectFactory.StoreTransaction.getTransactionByItemId(
                    serverItem.getIdentifier(), context, beneficiaryUsername);
            purchaseTarget = PurchaseTarget.ElvavoFriends;

        } else if (beneficiarySocialType != null) {
            transaction = ManagedObjectFactory.StoreTransaction.getTransactionByItemId(
                    serverItem.getIdentifier(), context,
                    beneficiarySocialType, beneficiarySocialId);
            purchaseTarget = PurchaseTarget.SocialFriends;

        } else {
            transaction = ManagedObjectFactory.StoreTransaction.getTransactionByItemId(
                    serverItem.getIdentifier(), context);
            purchaseTarget = PurchaseTarget.CurrentUser;
        }

        return transaction != null;
    }

    /**
     * Picks the next step from the saved state: CheckedOut opens the purchase UI (or claims a free
     * item), Paid claims with the inventory receipt, ClaimedNotConsumed consumes. Each step is
     * posted to the handler.
     */
    private void resumeTransaction() {
        switch (transaction.getTransactionState()) {
            case CheckedOut: {
                //Resume with check out
                Message message = handler.obtainMessage(MSG_AFTER_CHECKOUT, 0, 0,
                        transaction.getTransactionId());
                handler.sendMessage(message);
                break;
            }

            case Paid: {
                //Resume with was paid
                Message message = handler.obtainMessage(MSG_RESUME_PAID, 0, 0, billingHelper);
                handler.sendMessage(message);
                break;
            }

            case ClaimedNotConsumed: {
                //Resume with not consumed item
                Message message = handler.obtainMessage(MSG_CONSUME, 0, 0, billingHelper);
                handler.sendMessage(message);
                break;
            }

            // Any other state, such as Illegal or one this switch does not list, fails the flow.
            default: {
                String result = "Unhandled transaction state: " + transaction.getTransactionState();
                finish(false, result);
                break;
            }
        }
    }

    /**
     * finished has three states: null means not started, false means running, true means finished.
     * Both checks are false before start.
     */
    public boolean isRunning() {
        return finished != null && !finished;
    }

    public boolean isFinished() {
        return finished != null && finished;
    }

    /**
     * Only the first call does any work. removePurchaseFlowHistory runs before billingHelper is
     * cleared because it needs the helper's store type.
     */
    private void finish(final Boolean success, final String reason) {

        if (isFinished()) {
            Log.w("The runner is end already.");
            return;
        }

        removePurchaseFlowHistory();

        if (reason != null) {
            Log.d("**** " + PurchaseFlowRunner.class.getSimpleName() + " Message: " + reason);

            // Alerts show only on debuggable builds for user-triggered runs, and they are queued
            // on the handler before it is released.
            if (Log.isDebuggable() && isTriggerFromUser()) {
                Message message = handler.obtainMessage(MSG_SHOW_ALERT, 0, 0, reason);
                handler.sendMessage(message);
            }
        }

        //release references
        billingHelper = null;
        // With billingHelper above, drops the helper, manager and every callback, so late replies
        // cannot reach a runner that has ended.
        storefrontManager = null;
        checkoutCallback = null;
        purchaseFinishedListener = null;
        claimCallback = null;
        consumeListener = null;

        // Set before the listener is posted, so any finish called after this point returns at
        // once.
        finished = true;

        // The listener runs later on the handler's thread and reads the transaction field then,
        // giving its ID or null when there is no record.
        if (finishedListener != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    finishedListener.onResult(
                            success,
                            transaction == null ? null : transaction.getTransactionId(),
                            reason);
                }
            });
        }

        // A posted Message holds its own Handler reference, so the Runnable above still runs after
        // this field is cleared.
        handler = null;
    }

    /**
     * Consumes by item ID. It queries the inventory, finds the purchase for itemId, and passes it
     * to consumeAsync with the given listener; a null helper, a null ID or no purchase fails the
     * flow.
     */
    private void consumePurchase(final IInAppBillingHelper iabHelper,
                                 final String itemId, final IInAppBillingHelper.OnConsumeFinishedListener listener) {

        Log.d("itemId: " + itemId);

        if (iabHelper == null) {
            finish(false, "iabHelper is null !!");
            return;
        }

        iabHelper.queryInventoryAsync(new MyQueryInventoryFinishedListener() {

            @Override
            public void onFinishedAction(Inventory inventory) {

                // The ID is checked only after the inventory query returns, so a null ID still
                // costs one query.
                if (itemId == null) {
                    finish(false, "Cannot consume null itemId !");
                    return;
                }

                IPurchaseDetails purchaseDetails = inventory.getPurchase(itemId);

                if (purchaseDetails != null) {
                    iabHelper.consumeAsync(purchaseDetails, listener);

                } else {
                    finish(false, "Cannot consume null item info - " + itemId);
                }
            }

        });
    }

    /**
     * Returns ElvavoError.UNKNOWN's code without sending anything in two cases. The debug flag may
     * ask for a checkout failure, or the current user's social ID or name may be unavailable; only
     * FACEBOOK supplies them. The caller then finishes with sendIqErrorMessage.
     */
    private int startCheckout() {
        // UNKNOWN is returned unchanged when no request is sent, and start then fails the flow.
        int requestId = ElvavoError.UNKNOWN.code();

        if (debugFlag == ElvavoDatabase.Store.PurchaseFlowDebugFlag.FailOnCheckOut) {
            return requestId;
        }

        // CurrentUser and ElvavoFriends differ only in the beneficiary username. A free item is
        // sent as PaymentType.Free, any other as PaymentType.Android.
        switch (purchaseTarget) {
            case CurrentUser:
                requestId = storefrontManager.getConnect().checkout(serverItem.getIdentifier(),
                        serverItem.isFreeItem() ? PaymentType.Free : PaymentType.Android, checkoutCallback);
                break;

            case ElvavoFriends:
                requestId = storefrontManager.getConnect().checkoutWithBeneficiary(serverItem.getIdentifier(), beneficiaryUsername,
                        serverItem.isFreeItem() ? PaymentType.Free : PaymentType.Android, checkoutCallback);
                break;

            case SocialFriends:
                String socialId = null;
                String socialName = null;

                // The sender's own social ID and name come from stored settings. Other social
                // types leave them null, so no request is sent.
                switch (beneficiarySocialType) {
                    case FACEBOOK:
                        socialId = ElvavoDatabase.Social.FacebookId.value();
                        socialName = ElvavoDatabase.Social.FacebookName.value();
                        break;

                    default:
                        break;
                }

                if (socialId != null && socialName != null) {
                    requestId = storefrontManager.getConnect().checkoutWithSocial(serverItem.getIdentifier(), beneficiarySocialType,
                            socialId,
                            socialName,
                            beneficiarySocialId,
                            beneficiarySocialName,
                            serverItem.isFreeItem() ? PaymentType.Free : PaymentType.Android,
                            checkoutCallback);
                } else {
                    Log.e("Current user social information is missing!");
                }
                break;
        }

        return requestId;
    }

    /**
     * Verifies the developer payload of a purchase. We use the developer payload to store the
     * internal application transaction ID for the purchase.
     */
    private boolean isPurchaseForCurrentTransaction(IPurchaseDetails info) {
        boolean result = false;

        if (info != null) {
            String developerPayload = info.getDeveloperPayload();

            // An exception while comparing is caught and logged, leaving result false, so the
            // purchase is treated as not matching.
            try {
                result = transaction != null &&
                        transaction.getTransactionId().equals(developerPayload);

            } catch (Exception e) {
                Log.e("verifyDeveloperPayload", e);
            }
        }

        return result;
    }

    /**
     * Builds a two-entry map for the claim, for example {receipt: the purchase's original JSON,
     * signature: its signature}. A new map is made on each call.
     */
    private static Map<String, String> buildReceiptMap(@Nonnull IPurchaseDetails purchaseDetails) {
        final String originalJson = purchaseDetails.getOriginalJson();
        final String signature = purchaseDetails.getSignature();

        Map<String, String> receipt = Maps.newHashMap();
        receipt.put(receiptKey, originalJson);
        receipt.put(signatureKey, signature);

        return receipt;
    }

    /**
     * Saves a new state for the record with the given ID, reusing the in-memory record when the
     * IDs match, or loading it otherwise. It returns false when no record is found or the save
     * fails.
     */
    private boolean updateTransactionState(String transactionId, TransactionState newState) {
        boolean succeed = false;

        ManagedObjectContext database = new ManagedObjectContext();

        if (transaction != null && transaction.getTransactionId().equals(transactionId)) {
            database.addManagedObject(transaction);

        } else {
            transaction = ManagedObjectFactory.StoreTransaction.getTransaction(
                    transactionId, database, false);

            if (transaction == null) {
                return succeed;
            }
        }

        // Paid cannot go straight to Claimed. For example, a record still Paid when consume ends
        // is reset to CheckedOut, the flow finishes with failure, and the method returns false.
        if (transaction.getTransactionState() == DBStoreTransaction.TransactionState.Paid
                && newState == DBStoreTransaction.TransactionState.Claimed) {
            transaction.setTransactionState(TransactionState.CheckedOut);
            database.saveContext();

            String error = "Server cannot verify the payment!";
            finish(false, error);

        } else {
            transaction.setTransactionState(newState);
            succeed = database.saveContext();
        }

        return succeed;
    }

    /**
     * Saves a pending-purchase row, keyed by store type, item ID and beneficiary, unless a
     * matching row exists. It returns early when there is no billing helper, which start allows
     * only for free items.
     */
    private void recordPurchaseFlowHistory() {

        if (billingHelper == null) {
            Log.i("recordPurchaseFlowHistory, this is free item.");
            return;
        }

        try {
            StoreType storeType = billingHelper.getStoreType();

            String selection;
            String[] selectionArgs;

            // A null store type is stored and queried as "", so writes and lookups use the same
            // key.
            String storeTypeStr = storeType != null ? storeType.name() : "";

            ManagedObjectContext database = new ManagedObjectContext();

            // A JID beneficiary wins over a social one. With neither, the row is matched on "" for
            // both fields, which is what the task setters below store for empty values.
            if (!TextUtils.isEmpty(beneficiaryJid)) {
                selection = "storeType=? AND serverItemId=? AND beneficiaryJid=?";

                selectionArgs = new String[]{
                        storeTypeStr,
                        serverItem.getIdentifier(),
                        beneficiaryJid
                };

            } else if (!TextUtils.isEmpty(beneficiarySocialId)) {
                selection = "storeType=? AND serverItemId=? AND beneficiarySocialId=?";

                selectionArgs = new String[]{
                        storeTypeStr,
                        serverItem.getIdentifier(),
                        beneficiarySocialId
                };

            } else {
                selection = "storeType=? AND serverItemId=? AND beneficiaryJid=? AND beneficiarySocialId=?";
                selectionArgs = new String[]{
                        storeTypeStr,
                        serverItem.getIdentifier(),
                        "",
                        ""
                };
            }

            List tasks = database.objectsWithSelection(
                    ElvavoTable.ProcessingPurchaseTask, selection, selectionArgs);

            // Only the first run for a key adds a row, so repeated starts leave one pending row
            // per store type, item and beneficiary.
            if (tasks.size() == 0) {
                //Create pending purchase task
                DBProcessingPurchaseTask task =
                        ManagedObjectFactory.newProcessingPurchaseTask();

                task.setServerItemId(serverItem.getIdentifier());
                task.setServerItemData(serverItem.toData());
                task.setBeneficiaryJid(!TextUtils.isEmpty(beneficiaryJid) ? beneficiaryJid : "");
                task.setBeneficiarySocialId(!TextUtils.isEmpty(beneficiarySocialId) ? beneficiarySocialId : "");
                task.setBeneficiarySocialName(!TextUtils.isEmpty(beneficiarySocialName) ? beneficiarySocialName : "");
                task.setBeneficiarySocialType(beneficiarySocialType != null ? beneficiarySocialType.name() : "");
                task.setStoreType(storeTypeStr);
                task.setCreateDate(System.currentTimeMillis());

                database.addManagedObject(task);

                boolean saved = database.saveContext(true);
                if (saved) {
                    Log.i("recordPurchaseFlowHistory"
                            + " item:" + serverItem.getIdentifier()
                            + " mElvavoJid:" + beneficiaryJid
                            + " mSocialId:" + beneficiarySocialId
                            + " storeType:" + storeTypeStr);
                }
            }
        } catch (Exception e) {
            // Any error is logged and swallowed, so history problems never stop the checkout that
            // follows.
            Log.e("error on recordPurchaseFlowHistory", e);
        }
    }

    /**
     * Deletes every pending-purchase row that matches recordPurchaseFlowHistory's key, built with
     * the same selection rules. It does nothing without a billing helper.
     */
    private void removePurchaseFlowHistory() {

        if (billingHelper == null) {
            return;
        }

        try {
            StoreType storeType = billingHelper.getStoreType();

            String selection;
            String[] selectionArgs;

            String storeTypeStr = storeType != null ? storeType.name() : "";

            ManagedObjectContext database = new ManagedObjectContext();

            if (!TextUtils.isEmpty(beneficiaryJid)) {
                selection = "storeType=? AND serverItemId=? AND beneficiaryJid=?";

                selectionArgs = new String[]{
                        storeTypeStr,
                        serverItem.getIdentifier(),
                        beneficiaryJid
                };

            } else if (!TextUtils.isEmpty(beneficiarySocialId)) {
                selection = "storeType=? AND serverItemId=? AND beneficiarySocialId=?";

                selectionArgs = new String[]{
                        storeTypeStr,
                        serverItem.getIdentifier(),
                        beneficiarySocialId
                };

            } else {
                selection = "storeType=? AND serverItemId=? AND beneficiaryJid=? AND beneficiarySocialId=?";
                selectionArgs = new String[]{
                        storeTypeStr,
                        serverItem.getIdentifier(),
                        "",
                        ""
                };
            }

            List tasks = database.objectsWithSelection(
                    ElvavoTable.ProcessingPurchaseTask, selection, selectionArgs);

            if (tasks.size() > 0) {
                // Every match is removed before a single save, so duplicate rows are cleared
                // together.
                for (DBProcessingPurchaseTask task : (List<DBProcessingPurchaseTask>) tasks) {
                    database.removeObjectWithID(ElvavoTable.ProcessingPurchaseTask, task.getID());
                }

                boolean saved = database.saveContext(true);
                if (saved) {
                    Log.i("removePurchaseFlowHistory"
                            + " item:" + serverItem.getIdentifier()
                            + " mElvavoJid:" + beneficiaryJid
                            + " mSocialId:" + beneficiarySocialId
                            + " storeType:" + storeTypeStr);
                }
            }
        } catch (Exception e) {
            // Errors are logged only, so finish goes on to release references and notify the
            // listener.
            Log.e("error on removePurchaseFlowHistory", e);
        }
    }

    /**
     * Called before several failure finishes; it ignores its message.
     */
    private void onMessageIgnored(final String message) {
        // Does nothing.
    }

    /**
     * Attaches the record to a new context, sets Illegal and consumable, and saves. A null record
     * is only logged.
     */
    private static void markTransactionIllegal(DBStoreTransaction transaction) {

        if (transaction != null) {
            Log.w("markTransactionIllegal : " + transaction.getTransactionId());

            ManagedObjectContext database = new ManagedObjectContext();
            database.addManagedObject(transaction);
            transaction.setTransactionState(TransactionState.Illegal);
            transaction.setIsConsumable(true);
            database.saveContext();

        } else {
            Log.wtf("Who removed the transaction instance. I can't update it... - Sam");
        }

        Log.e("Got an illegal transaction! Don't try to make a fake transaction!");
    }
}
