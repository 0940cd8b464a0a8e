package com.elvavo.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.elvavo.Log;
import com.elvavo.asset.ElvavoAssetManager;
import com.elvavo.asset.dto.IAssetPackage;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.store.GetCategoriesResponse;
import com.elvavo.channel.packet.store.GetItemDetailsResponse;
import com.elvavo.channel.packet.store.GetItemsResponse;
import com.elvavo.channel.packet.store.GetMyApplyingsResponse;
import com.elvavo.channel.packet.store.dto.ServerApplying;
import com.elvavo.channel.packet.store.dto.ServerCategory;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.channel.packet.store.enums.SocialType;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.impl.ElvavoConnectConfiguration;
import com.elvavo.database.DBProcessingPurchaseTask;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.store.dto.IabResult;
import com.elvavo.store.utils.IInAppBillingHelper;
import com.elvavo.store.utils.ServerCategoryComparator;
import com.elvavo.store.utils.ServerItemComparator;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoRunnable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ElvavoStorefrontManager {

    /**
     * Largest number of item ids sent in one price query to the billing helper.
     */
    private static final int PRICE_BATCH_SIZE = 20;

    /**
     * Used only as the prefix of cache keys.
     */
    private enum RequestType {
        GetCategory,
        GetItems,
        GetItemDetails
    }

    private static ElvavoStorefrontManager instance = null;

    private final ElvavoStorefrontConnect storefrontConnect;
    /**
     * Keys come from buildCacheKey; values carry the time used by the maxCacheTime checks.
     */
    private final Map<String, CacheObject> memoryCache = new ConcurrentHashMap<String, CacheObject>();
    private final ElvavoStoreDownloader downloader;
    private final Context appContext;

    private IInAppBillingHelper iabHelper = null;
    private PurchaseFlowRunner purchaseRunner = null;

    private ElvavoStorefrontManager(@Nonnull IElvavoConnect connect, @Nonnull Context applicationContext) {
        storefrontConnect = new ElvavoStorefrontConnect(connect);
        ElvavoConnectConfiguration config = connect.getConfiguration();
        downloader = new ElvavoStoreDownloader(config.getApplication().getIdentifier(), config.getDeviceId(), this);
        this.appContext = applicationContext;
    }

    @Nonnull
    public static synchronized ElvavoStorefrontManager updateInstance(@Nonnull IElvavoConnect connect, @Nonnull Context applicationContext) {
        // Any earlier instance is replaced as it is; only releaseInstance disposes its billing
        // helper.
        instance = new ElvavoStorefrontManager(connect, applicationContext);
        return instance;
    }

    public static synchronized void releaseInstance() {
        if (instance != null) {
            instance.exitPaymentService();
            instance = null;
        }
    }

    @Nullable
    public static ElvavoStorefrontManager getInstance() {
        return instance;
    }

    /**
     * The key is stored on the StoreType, not on this manager.
     */
    public void setPublicKeyForStore(@Nonnull StoreType storeType, @Nonnull String publicKey) {
        storeType.setPublicKey(publicKey);
    }

    /**
     * Enter the IAB service.
     * <p>To purchase a item, we must enter the IAB service first.</p>
     */
    public synchronized void enterPaymentService(@Nonnull final StoreType storeType, @Nullable final IInAppBillingHelper.OnIabSetupFinishedListener listener) {
        // The applying sync runs first. The billing helper is then set up on the main thread
        // whatever the sync result; isSuccessful is not used.
        syncMyApplyings(new OnGetMyApplyingFinishedListener() {
            @Override
            public void onFinished(boolean isSuccessful) {
                new ElvavoRunnable() {
                    @Override
                    public void run() {
                        setupIabHelper(storeType, listener);
                    }
                }.executeOnMainThread();
            }
        });
    }

    /**
     * Exit the IAB service.
     */
    public synchronized void exitPaymentService() {
        // Disposal is skipped while a purchase is running, so the helper outlives this call.
        // releaseInstance still drops the instance in that case.
        if (purchaseRunner != null && purchaseRunner.isRunning()) {
            Log.w("A purchase for payment is running. exitPaymentService do nothing.");
        } else if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    private final Semaphore applyingSemaphore = new Semaphore(1);

    protected void syncMyApplyings(@Nullable final OnGetMyApplyingFinishedListener listener) {
        syncMyApplyings(listener, false);
    }

    protected void syncMyApplyings(@Nullable final OnGetMyApplyingFinishedListener listener, final boolean force) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                doSyncMyApplyings(listener, force);
            }
        }).start();
    }

    /**
     * Runs on a worker thread and holds applyingSemaphore for the whole sync, so concurrent calls
     * run one after another. A later caller usually finds GetMyApplyingSynced already true and
     * returns at once. Every path that took the permit releases it once: the synced branch,
     * onResult, onError, or the error-code branch below.
     */
    private void doSyncMyApplyings(@Nullable final OnGetMyApplyingFinishedListener listener, final boolean force) {
        try {
            applyingSemaphore.acquire();
        } catch (InterruptedException e) {
            // The permit was not taken when interrupted, so none is released here.
            Log.e("Get my applying sync with interruption!");
            if (listener != null) {
                listener.onFinished(false);
            }
            return;
        }

        // force clears the flag before the check, so this run queries the server even after an
        // earlier successful sync.
        if (force) {
            ElvavoDatabase.Store.GetMyApplyingSynced.set(false);
        }

        if (ElvavoDatabase.Store.GetMyApplyingSynced.booleanValue(false)) {
            Log.d("Get my applying synced before.");
            applyingSemaphore.release();
            if (listener != null) {
                listener.onFinished(true);
            }
        } else {
            int errorCode = storefrontConnect.getMyApplyings(new IElvavoStorefrontIQCallback<GetMyApplyingsResponse>() {
                @Override
                public void onResult(GetMyApplyingsResponse response) {
                    Log.d("response: " + response);
                    List<ServerApplying> applyings = response.getApplyings();
                    ManagedObjectContext context = null;
                    if (applyings != null) {
                        context = new ManagedObjectContext();
                        Set<String> existingItemId = Sets.newHashSet();
                        for (ServerApplying applying : applyings) {
                            // Consumable applyings are recorded once per entry; a non-consumable
                            // item id is recorded at most once.
                            if (!applying.isConsumable()) {
                                String itemId = applying.getItem();
                                if (existingItemId.contains(itemId)) {
                                    //Skip for same item id as only need one for non-consumable
                                    continue;
                                }
                                existingItemId.add(itemId);

                                // This lookup uses a fresh context, so it sees only saved
                                // transactions, not the ones queued in context by this loop.
                                // existingItemId handles duplicates within the same response.
                                if (ManagedObjectFactory.StoreTransaction.getTransactionByItemId(itemId, new ManagedObjectContext()) != null) {
                                    //Skip non-consumable items that already have a transaction
                                    continue;
                                }
                            }
                            ManagedObjectFactory.StoreTransaction.updateTransaction(applying, null, context, true);
                        }
                    }

                    // The synced flag is set only when the response carried a list and saving it
                    // succeeded. A null list or a failed save leaves the flag false, so the next
                    // call queries again, yet the listener still receives true.
                    if (context != null && context.saveContext()) {
                        ElvavoDatabase.Store.GetMyApplyingSynced.set(true);
                    }

                    applyingSemaphore.release();
                    if (listener != null) {
                        listener.onFinished(true);
                    }
                }

                @Override
                public void onError(ElvavoIQ elvavoIQ) {
                    Log.e(elvavoIQ.toString());
                    applyingSemaphore.release();
                    if (listener != null) {
                        listener.onFinished(false);
                    }
                }
            });

            // The callbacks release the permit on their own. This branch covers only an error code
            // returned at call time: the listener gets false and the permit is released.
            if (errorCode != ElvavoError.NO_ERROR.code()) {
                if (listener != null) {
                    listener.onFinished(false);
                }
                applyingSemaphore.release();
            }
        }
    }

    /**
     * Get all categories.
     *
     * @param queryListener The listener to receive results.
     * @return An error code to indicate if there is any error happens right after triggered.
     */
    public int getCategories(@Nonnull final IElvavoStoreQueryFinishedListener<List<ServerCategory>> queryListener) {
        return getCategories(queryListener, 0);
    }

    /**
     * Get all categories.
     *
     * @param queryListener The listener to receive results.
     * @param maxCacheTime  Maximum valid time for caching data.
     * @return An error code to indicate if there is any error happens right after triggered.
     */
    public int getCategories(@Nonnull final IElvavoStoreQueryFinishedListener<List<ServerCategory>> queryListener,
                             @Nonnegative long maxCacheTime) {
        final String cacheKey = buildCacheKey(RequestType.GetCategory, null);
        List<ServerCategory> categories = (List<ServerCategory>) getCachedObject(cacheKey, maxCacheTime);
        if (categories != null) {
            queryListener.onResult(categories);
            return ElvavoError.NO_ERROR.code();
        } else {
            return storefrontConnect.getCategories(new IElvavoStorefrontIQCallback<GetCategoriesResponse>() {
                @Override
                public void onResult(GetCategoriesResponse getCategoriesResponse) {
                    Log.d("response: " + getCategoriesResponse);
                    List<ServerCategory> categories = getCategoriesResponse.getCategories();
                    // The list is sorted once before caching, so cache hits return it already in
                    // ServerCategoryComparator order.
                    Collections.sort(categories, new ServerCategoryComparator());
                    memoryCache.put(cacheKey, new CacheObject(categories));
                    queryListener.onResult(categories);
                }

                @Override
                public void onError(ElvavoIQ elvavoIQ) {
                    queryListener.onError(elvavoIQ);
                }
            });
        }
    }

    /**
     * Get item details by a given item id.
     *
     * @param itemId        Id of an item to get details for.
     * @param queryListener The listener to receive results.
     * @return An error code to indicate if there is any error happens right after triggered.
     */
    public int getItemDetails(@Nonnull final String itemId, @Nonnull final IElvavoStoreQueryFinishedListener<ServerItem> queryListener) {
        return getItemDetails(itemId, queryListener, 0);
    }

    /**
     * Get item details by a given item id.
     *
     * @param itemId        Id of an item to get details for.
     * @param queryListener The listener to receive results.
     * @param maxCacheTime  Maximum valid time for caching data.
     * @return An error code to indicate if there is any error happens right after triggered.
     */
    public int getItemDetails(@Nonnull final String itemId, @Nonnull final IElvavoStoreQueryFinishedListener<ServerItem> queryListener,
                              @Nonnegative long maxCacheTime) {
        final String cacheKey = buildCacheKey(RequestType.GetItemDetails, itemId);
        ServerItem serverItem = (ServerItem) getCachedObject(cacheKey, maxCacheTime);
        if (serverItem != null) {
            queryListener.onResult(serverItem);
            return ElvavoError.NO_ERROR.code();
        } else {
            return storefrontConnect.getItemDetails(itemId, new IElvavoStorefrontIQCallback<GetItemDetailsResponse>() {
                @Override
                public void onResult(GetItemDetailsResponse getItemDetailsResponse) {
                    ServerItem serverItem = getItemDetailsResponse.getItem();
                    Log.d("before price: " + serverItem.getIdentifier() + "-" + serverItem.getPrice());
                    // Without a billing helper the server price is cached unchanged. Later calls
                    // within maxCacheTime then get it without a store price.
                    if (iabHelper != null) {
                        if (!serverItem.isFreeItem()) {
                            List<String> recommendedItemIds = Lists.newArrayList();
                            recommendedItemIds.add(serverItem.getIdentifier());
                            Map<String, String> pricesMap = iabHelper.queryPricesForItems(recommendedItemIds);
                            String price = pricesMap.get(serverItem.getIdentifier());
                            if (price != null) {
                                serverItem.setPrice(price);
                            }
                            Log.d("after price: " + serverItem.getIdentifier() + "-" + serverItem.getPrice());
                        }
                    } else {
                        Log.e("mIabHelper is null!!!");
                    }

                    memoryCache.put(cacheKey, new CacheObject(serverItem));
                    queryListener.onResult(serverItem);
                }

                @Override
                public void onError(ElvavoIQ elvavoIQ) {
                    queryListener.onError(elvavoIQ);
                }
            });
        }
    }

    /**
     * Get items for a specified category.
     *
     * @param categoryId    Id of a category to get its items.
     * @param from          Start index for items, start from index zero.
     * @param fetchCount    The maximum count of returned items.
     * @param queryListener The listener to receive results.
     * @return An error code to indicate if there is any error happens right after triggered.
     */
    public int getItems(@Nonnull final String categoryId, @Nonnegative final int from, final int fetchCount,
                        @Nonnull final IElvavoStoreQueryFinishedListener<List<ServerItem>> queryListener) {
        return getItems(categoryId, from, fetchCount, queryListener, 0);
    }

    /**
     * Get items for a specified category.
     *
     * @param categoryId    Id of a category to get its items.
     * @param from          Start index for items, start from index zero.
     * @param fetchCount    The maximum count of returned items.
     * @param queryListener The listener to receive results.
     * @param maxCacheTime  Maximum valid time for caching data.
     * @return An error code to indicate if there is any error happens right after triggered.
     */
    public int getItems(@Nonnull final String categoryId, @Nonnegative final int from, final int fetchCount,
                        @Nonnull final IElvavoStoreQueryFinishedListener<List<ServerItem>> queryListener, @Nonnegative long maxCacheTime) {
        // For example, category "stickers" with from 0 and fetchCount 20 gives the key
        // "GetItemsstickers:0:20".
        final String cacheKey = buildCacheKey(RequestType.GetItems, categoryId + ":" + from + ":" + fetchCount);
        List<ServerItem> serverItems = (List<ServerItem>) getCachedObject(cacheKey, maxCacheTime);
        if (serverItems != null) {
            queryListener.onResult(serverItems);
            return ElvavoError.NO_ERROR.code();
        } else {
            return storefrontConnect.getItems(categoryId, from, fetchCount, new IElvavoStorefrontIQCallback<GetItemsResponse>() {
                @Override
                public void onResult(GetItemsResponse getItemsResponse) {
                    List<ServerItem> serverItems = getItemsResponse.getItems();
                    List<String> recommendedItemIds = Lists.newArrayList();
                    for (ServerItem serverItem : serverItems) {
                        // Each item is also cached as a GetItemDetails entry here, before the
                        // store prices below are applied.
                        memoryCache.put(buildCacheKey(RequestType.GetItemDetails, serverItem.getIdentifier()), new CacheObject(serverItem));
                        Log.d("before price: " + serverItem.getIdentifier() + "-" + serverItem.getPrice());
                        // Free items are left out of the price query and keep the server price.
                        if (!serverItem.isFreeItem()) {
                            recommendedItemIds.add(serverItem.getIdentifier());
                        }
                    }

                    // Prices are asked of the billing helper in batches of at most
                    // PRICE_BATCH_SIZE ids. With 45 paid items the batches are [0,20), [20,40) and
                    // [40,45). Each batch's map is applied to every item. Items outside the batch
                    // have no entry and keep their current price.
                    if (iabHelper != null) {
                        int fromIndex = 0;
                        int toIndex = PRICE_BATCH_SIZE;
                        while (fromIndex < recommendedItemIds.size()) {
                            if (toIndex > recommendedItemIds.size()) {
                                toIndex = recommendedItemIds.size();
                            }

                            Log.d("Query item prices for " + fromIndex + "-" + toIndex);
                            Map<String, String> pricesMap = iabHelper.queryPricesForItems(recommendedItemIds.subList(fromIndex, toIndex));
                            for (ServerItem serverItem : serverItems) {
                                String price = pricesMap.get(serverItem.getIdentifier());
                                if (price != null) {
                                    serverItem.setPrice(price);
                                }
                                Log.d("after price: " + serverItem.getIdentifier() + "-" + serverItem.getPrice());
                            }
                            fromIndex = toIndex;
                            toIndex += PRICE_BATCH_SIZE;
                        }
                    } else {
                        Log.e("mIabHelper is null!!!");
                    }

                    // Sorting and caching happen after prices are set, so the cached list and the
                    // listener see the same order.
                    Collections.sort(serverItems, new ServerItemComparator());
                    memoryCache.put(cacheKey, new CacheObject(serverItems));
                    queryListener.onResult(serverItems);
                }

                @Override
                public void onError(ElvavoIQ elvavoIQ) {
                    queryListener.onError(elvavoIQ);
                }
            });
        }

    }

    /**
     * Purchase a item for a Elvavo friend.
     * @param jid                        Jabber ID of a Elvavo friend to be the beneficiary of the purchased item.
     * @param purchaseItem               The item for purchase.
     * @param activity                   Activity handed to the purchase flow.
     * @param purchaseFinishedListener   The listener to receive results of purchase.
     */
    public void purchaseItemForElvavoFriend(@Nonnull String jid, @Nonnull ServerItem purchaseItem, @Nullable Activity activity,
                                           @Nullable OnPurchaseFinishedListener purchaseFinishedListener) {
        purchaseItemForElvavoFriend(jid, purchaseItem, activity, true, purchaseFinishedListener);
    }

    /**
     * Purchase a item for a Elvavo friend.
     * @param jid                        Jabber ID of a Elvavo friend to be the beneficiary of the purchased item.
     * @param purchaseItem               The item for purchase.
     * @param activity                   Activity handed to the purchase flow.
     * @param purchaseFinishedListener   The listener to receive results of purchase.
     */
    public void purchaseItemForElvavoFriend(@Nonnull String jid, @Nonnull ServerItem purchaseItem, @Nullable Activity activity, boolean triggerFromUser,
                                           @Nullable OnPurchaseFinishedListener purchaseFinishedListener) {
        // The @Nonnull parameters are checked at runtime. On failure the listener gets false with
        // a null transaction id, and no runner is created.
        if (jid == null || purchaseItem == null) {
            Log.e("purchaseItemForElvavoFriend() missing needed parameters");
            if (purchaseFinishedListener != null) {
                purchaseFinishedListener.onResult(false, null, "Some parameters is not provided!");
            }
        } else {
            PurchaseFlowRunner purchaseFlowRunner = createPurchaseFlowRunner(purchaseItem, activity, purchaseFinishedListener);
            if (purchaseFlowRunner != null) {
                purchaseFlowRunner.setBeneficiaryJid(jid);
                purchaseFlowRunner.setTriggerFromUser(triggerFromUser);
                purchaseFlowRunner.start();
            }
        }
    }

    /**
     * Purchase a item for a social friend.
     *
     * @param socialId                      Id of a social friend to be the beneficiary of the purchased item.
     * @param socialName                    Name of the social friend.
     * @param socialType                    Type of the social friend would be {@link com.elvavo.channel.packet.store.enums.SocialType}.
     * @param purchaseItem                  The item for purchase.
     * @param activity                      Activity handed to the purchase flow.
     * @param purchaseFinishedListener      The listener to receive results of purchase.
     */
    public void purchaseItemForSocialFriend(@Nonnull String socialId, @Nonnull String socialName, @Nonnull SocialType socialType,
                                            @Nonnull ServerItem purchaseItem, @Nullable Activity activity, @Nullable OnPurchaseFinishedListener purchaseFinishedListener) {
        purchaseItemForSocialFriend(socialId, socialName, socialType, purchaseItem, activity, true, purchaseFinishedListener);
    }

    /**
     * Purchase a item for a social friend.
     *
     * @param socialId                      Id of a social friend to be the beneficiary of the purchased item.
     * @param socialName                    Name of the social friend.
     * @param socialType                    Type of the social friend would be {@link com.elvavo.channel.packet.store.enums.SocialType}.
     * @param purchaseItem                  The item for purchase.
     * @param activity                      Activity handed to the purchase flow.
     * @param purchaseFinishedListener      The listener to receive results of purchase.
     */
    public void purchaseItemForSocialFriend(@Nonnull String socialId, @Nonnull String socialName, @Nonnull SocialType socialType,
                                            @Nonnull ServerItem purchaseItem, @Nullable Activity activity, boolean triggerFromUser, @Nullable OnPurchaseFinishedListener purchaseFinishedListener) {

        if (socialId == null || socialName == null || purchaseItem == null) {
            Log.e("purchaseItemForSocialFriend() missing needed parameters");
            if (purchaseFinishedListener != null) {
                purchaseFinishedListener.onResult(false, null, "Some parameters is not provided!");
            }
        } else {
            PurchaseFlowRunner purchaseFlowRunner = createPurchaseFlowRunner(purchaseItem, activity, purchaseFinishedListener);
            if (purchaseFlowRunner != null) {
                purchaseFlowRunner.setSocialBeneficiary(socialId, socialName, socialType);
                purchaseFlowRunner.setTriggerFromUser(triggerFromUser);
                purchaseFlowRunner.start();
            }
        }
    }

    /**
     * Purchase a item for the current user.
     * @param purchaseItem               The item for purchase.
     * @param activity                   Activity handed to the purchase flow.
     * @param purchaseFinishedListener   The listener to receive results of purchase.
     */
    public void purchaseItem(@Nonnull ServerItem purchaseItem, @Nullable Activity activity, @Nullable OnPurchaseFinishedListener purchaseFinishedListener) {
        purchaseItem(purchaseItem, activity, true, purchaseFinishedListener);
    }

    /**
     * Purchase a item for the current user.
     * @param purchaseItem               The item for purchase.
     * @param activity                   Activity handed to the purchase flow.
     * @param purchaseFinishedListener   The listener to receive results of purchase.
     */
    public void purchaseItem(@Nonnull ServerItem purchaseItem, @Nullable Activity activity, boolean triggerFromUser, @Nullable OnPurchaseFinishedListener purchaseFinishedListener) {
        PurchaseFlowRunner purchaseFlowRunner = createPurchaseFlowRunner(purchaseItem, activity, purchaseFinishedListener);
        if (purchaseFlowRunner != null) {
            purchaseFlowRunner.setTriggerFromUser(triggerFromUser);
            purchaseFlowRunner.start();
        }
    }

    /**
     * Returns null when the purchase is refused, after telling the listener, if any, why. Free
     * items skip the one-at-a-time check, get no activity or billing helper, and are not stored in
     * purchaseRunner. They therefore never block a paid purchase and are never blocked by one.
     */
    private PurchaseFlowRunner createPurchaseFlowRunner(@Nonnull ServerItem purchaseItem,
                                                        @Nullable Activity activity,
                                                        @Nullable OnPurchaseFinishedListener purchaseFinishedListener) {
        PurchaseFlowRunner purchaseFlowRunner = null;

        if (purchaseItem == null) {
            Log.e("preparePurchaseFlowRunner() purchaseItem is null");
            if (purchaseFinishedListener != null) {
                purchaseFinishedListener.onResult(false, null, "purchaseItem is null!");
            }
        } else if (purchaseItem.isFreeItem()) {
            purchaseFlowRunner = new PurchaseFlowRunner(purchaseItem, this, purchaseFinishedListener);
            purchaseFlowRunner.setActivityAndBillingHelper(null, null);
        } else {
            // Only one paid purchase may be unfinished at a time. purchaseRunner holds the latest
            // paid runner.
            if (purchaseRunner != null && !purchaseRunner.isFinished()) {
                Log.e("preparePurchaseFlowRunner() Another purchase is under progress!");
                if (purchaseFinishedListener != null) {
                    purchaseFinishedListener.onResult(false, null, "Another purchase is under progress!");
                }
            } else {
                purchaseFlowRunner = new PurchaseFlowRunner(purchaseItem, this, purchaseFinishedListener);
                purchaseFlowRunner.setActivityAndBillingHelper(activity, iabHelper);
                purchaseRunner = purchaseFlowRunner;
            }
        }

        return purchaseFlowRunner;
    }

    /**
     * Download a item.
     *
     * @param downloadItem       The item for downloading.
     * @param downloadFolder     Folder for storing/extracting downloaded files.
     * @param progressListener   The listener to receive progress of downloading.
     */
    public void downloadItem(@Nonnull ServerItem downloadItem, @Nonnull File downloadFolder, @Nullable ProgressListener progressListener) {
        downloader.put(downloadItem, downloadFolder, progressListener);
    }

    public void downloadItem(@Nonnull String transactionId, @Nonnull String itemId, @Nonnull File downloadFolder, @Nullable ProgressListener progressListener) {
        DBStoreTransaction transaction = ManagedObjectFactory.StoreTransaction.getTransaction(transactionId, new ManagedObjectContext(), false);
        downloader.put(transaction, downloadFolder, progressListener);
    }

    /**
     * When the lookup yields a new transaction, it is marked as a non-consumable that is already
     * downloaded. The result is true only when saving throws no SQLException and the transaction
     * is in DownloadAlready afterwards. An existing transaction in another state gives false even
     * if the package was parsed.
     */
    public static boolean importDefaultPackage(@Nonnull String itemId, @Nonnull File importPackage, @Nonnull File assetFolder) {
        boolean ok = false;
        if (itemId == null || importPackage == null || assetFolder == null) {
            Log.e("importDefaultPackage failed as there is something not given!");
        } else {
            ManagedObjectContext context = new ManagedObjectContext();
            DBStoreTransaction transaction = ManagedObjectFactory.StoreTransaction.getTransaction(itemId, context, true);
            if (transaction != null) {
                if (transaction.isNew()) {
                    transaction.setItemId(itemId);
                    transaction.setIsConsumable(false);
                    transaction.setTransactionState(DBStoreTransaction.TransactionState.DownloadAlready);
                }

                // The package is unpacked into assetFolder/itemId. Names and the category are
                // filled in only if parsing succeeds and the package can then be found. The
                // transaction is saved either way.
                if (ElvavoAssetManager.getInstance().parseAssetPackage(itemId, importPackage, new File(assetFolder, itemId), true, null, null)) {
                    IAssetPackage assetPackage = ElvavoAssetManager.getInstance().getAssetPackage(itemId);
                    if (assetPackage != null) {
                        transaction.setNames(assetPackage.getNames());
                        Set<String> categories = Sets.newHashSet();
                        categories.add(assetPackage.getType());
                        ManagedObjectFactory.StoreTransaction.setCategoriesToTransaction(itemId, categories, context);
                    }
                }

                try {
                    context.saveContext();
                    if (transaction.getTransactionState() == DBStoreTransaction.TransactionState.DownloadAlready) {
                        ok = true;
                    }
                } catch (SQLException e) {
                    Log.e("importDefaultPackage fail to save context:" + e.getMessage());
                }
            }
        }

        return ok;
    }

    public static boolean deleteItemContentByTransactionId(@Nonnull String transactionId) {
        return deleteTransactionContent(ManagedObjectFactory.StoreTransaction.getTransaction(transactionId, new ManagedObjectContext(), false));
    }

    public static boolean deleteItemContentByItemId(@Nonnull String itemId) {
        return deleteTransactionContent(ManagedObjectFactory.StoreTransaction.getTransactionByItemId(itemId, new ManagedObjectContext()));
    }

    /**
     * Only a DownloadAlready transaction is handled: it moves back to Claimed, and its asset
     * package is deleted only after that state is saved. A null transaction or any other state
     * gives false and changes nothing.
     */
    private static boolean deleteTransactionContent(@Nonnull DBStoreTransaction transaction) {
        boolean deleted = false;

        boolean needToSave = false;
        if (transaction != null) {
            switch (transaction.getTransactionState()) {
                case DownloadAlready:
                    ManagedObjectContext context = new ManagedObjectContext();
                    transaction.setTransactionState(DBStoreTransaction.TransactionState.Claimed);
                    context.addManagedObject(transaction);
                    needToSave = context.saveContext();
                    break;
            }
        }

        if (needToSave) {
            ElvavoAssetManager.getInstance().deleteAssetPackage(transaction.getItemId());
            deleted = true;
        }

        return deleted;
    }

    public ProgressListener getTransactionDownloadProgress(@Nonnull String itemId) {
        // A null itemId gives null without asking the downloader.
        return itemId == null ? null : downloader.getProgressListener(itemId);
    }

    public void cancelTransactionDownload(String itemId) {
        downloader.cancelDownload(itemId);
    }

    /**
     * Passes an activity result on to the in-app billing helper.
     * If the helper is not available, the result is not handled.
     *
     * @param requestCode   Code passed as input to {@link android.app.Activity#onActivityResult(int, int, android.content.Intent)}.
     * @param resultCode    Code passed as input to {@link android.app.Activity#onActivityResult(int, int, android.content.Intent)}.
     * @param data          Data passed as input to {@link android.app.Activity#onActivityResult(int, int, android.content.Intent)}.
     *
     * @return true if the helper handled the result. false otherwise.
     */
    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        return isIabAvailable() && iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public boolean isIabAvailable() {
        return iabHelper != null;
    }

    public void clearMemoryCache() {
        memoryCache.clear();
    }

    protected ElvavoStorefrontConnect getConnect() {
        return storefrontConnect;
    }

    /**
     * A null storeType only logs; the listener is never called in that case.
     */
    private synchronized void setupIabHelper(@Nonnull StoreType storeType, @Nullable final IInAppBillingHelper.OnIabSetupFinishedListener listener) {
        if (storeType == null) {
            Log.e("No specified any store type. Cannot setup IabHelper.");
        } else if (iabHelper == null || iabHelper.isDisposed()) {
            iabHelper = InAppBillingHelperFactory.createHelper(storeType, appContext);
            iabHelper.startSetup(new IInAppBillingHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    // A failed setup disposes and clears the helper, so isIabAvailable turns false
                    // and the next enterPaymentService creates a new one.
                    if (result.isFailure() && iabHelper != null) {
                        try {
                            iabHelper.dispose();
                        } catch (Exception e) {
                            Log.e("Exception on dispose IAB helper", e);
                        }
                        iabHelper = null;
                    }
                    if (listener != null) {
                        listener.onIabSetupFinished(result);
                    }
                }
            });
        } else {
            Log.d("IabHelper setup already.");
            if (listener != null) {
                iabHelper.listenSetup(listener);
            }
        }
    }

    /**
     * Returns null on a miss or an expired entry. An expired entry is also removed, so it is not
     * checked again.
     */
    private Object getCachedObject(String cacheKey, long maxCacheTime) {
        CacheObject cacheObject = memoryCache.get(cacheKey);
        if (cacheObject != null) {
            if (cacheObject.isValid(maxCacheTime)) {
                return cacheObject.cachedObject;
            } else {
                memoryCache.remove(cacheKey);
            }
        }
        return null;
    }

    private static String buildCacheKey(RequestType type, String key) {
        // A null or empty key yields just the type name, so GetCategory has a single cache entry.
        return type.name() + (Strings.isNullOrEmpty(key) ? "" : key);
    }

    /**
     * Resumes only the first stored task that has both an item and a store type. When that
     * purchase finishes, HandleIncompleteTransactionTask calls this method again, so tasks are
     * resumed one at a time. The chain stops when no task is found, no manager exists, or the
     * activity has been collected.
     */
    public static void handleIncompleteTransaction(Activity activity) {
        ManagedObjectContext context = new ManagedObjectContext();
        List tasks = context.objectsWithSelection(ElvavoTable.ProcessingPurchaseTask, "serverItemId IS NOT NULL AND storeType IS NOT NULL", new String[0]);
        if (tasks.size() > 0) {
            DBProcessingPurchaseTask task = (DBProcessingPurchaseTask) tasks.get(0);
            StoreType type = StoreType.valueOf(task.getStoreType());
            if (type != null) {
                ElvavoStorefrontManager manager = ElvavoStorefrontManager.getInstance();
                if (manager != null) {
                    manager.enterPaymentService(type, new HandleIncompleteTransactionTask(activity, task));
                }
            }
        }
    }

    /**
     * Holds the activity weakly, so a pending resume does not keep it alive. Serves as both the
     * setup listener and the purchase listener for the resumed purchase.
     */
    private static class HandleIncompleteTransactionTask implements OnPurchaseFinishedListener, IInAppBillingHelper.OnIabSetupFinishedListener {
        private DBProcessingPurchaseTask task;
        private WeakReference<Activity> activityRef;

        public HandleIncompleteTransactionTask(Activity activity, DBProcessingPurchaseTask task) {
            this.task = task;
            this.activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void onIabSetupFinished(IabResult result) {
            // A purchase resumes only after a successful setup, loadable item data, a live
            // activity and an existing manager. Otherwise onResult never fires and the chain stops
            // here.
            if (result.isSuccess()) {
                ServerItem serverItem = new ServerItem();
                if (serverItem.loadData(task.getServerItemData())) {
                    Activity activity = activityRef.get();
                    if (activity != null) {
                        ElvavoStorefrontManager manager = ElvavoStorefrontManager.getInstance();
                        if (manager != null) {
                            // The beneficiary is chosen in order: a Elvavo friend by jid, then a
                            // social friend, then the current user. triggerFromUser is false
                            // because no user started this purchase.
                            if (!TextUtils.isEmpty(task.getBeneficiaryJid())) {
                                manager.purchaseItemForElvavoFriend(task.getBeneficiaryJid(), serverItem, activity, false, this);
                            } else if (!TextUtils.isEmpty(task.getBeneficiarySocialId())) {
                                SocialType socialType = SocialType.valueOf(task.getBeneficiarySocialType());
                                manager.purchaseItemForSocialFriend(task.getBeneficiarySocialId(),
                                        task.getBeneficiarySocialName(),
                                        socialType,
                                        serverItem,
                                        activity,
                                        false,
                                        this);
                            } else {
                                manager.purchaseItem(serverItem, activity, false, this);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onResult(@Nullable Boolean isSuccess, @Nullable String transactionId, @Nullable String message) {
            onFinish();
        }

        public void onFinish() {
            Activity activity = activityRef.get();
            if (activity != null) {
                ElvavoStorefrontManager.handleIncompleteTransaction(activity);
            }
        }
    }

    public interface OnPurchaseFinishedListener {

        /**
         * Receive the result of a purchase.
         *
         * @param isSuccess     True for purchase-is-successful, false otherwise.
         * @param transactionId Id of the purchase transaction.
         * @param message       Details of the purchase result.
         */
        public void onResult(@Nullable Boolean isSuccess, @Nullable String transactionId, @Nullable String message);

    }

    protected interface OnGetMyApplyingFinishedListener {
        void onFinished(boolean isSuccessful);
    }
}
