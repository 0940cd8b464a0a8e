/*
 * Downloads purchased store item packages one at a time and unpacks them into asset folders.
 * Requests enter through either put method, which check purchase state and hand a
 * WrappedProgressListener to enqueueListener; that records the caller's listener in
 * activeListeners, adds the request to pendingListeners and starts a background loop that waits
 * until 500 ms pass with no new request, then sends the whole batch in one token request. Each
 * returned token becomes an ElvavoStoreDownloadTask for the base downloader, which calls
 * processRequest to start the authorized transfer. An item id present in activeListeners marks a
 * live request; its removal marks it canceled.
 */
package com.elvavo.store;

import android.support.annotation.NonNull;

import com.elvavo.Log;
import com.elvavo.asset.ElvavoAssetManager;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.store.BulkApplyResponse;
import com.elvavo.channel.packet.store.dto.ServerApplying;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.filetransfer.FileDownload;
import com.elvavo.filetransfer.FileTransferUtil;
import com.elvavo.filetransfer.ElvavoDownloader;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class ElvavoStoreDownloader extends ElvavoDownloader<ElvavoStoreDownloadTask> {
    /**
     * One transfer runs at a time and up to 200 tasks may wait; both limits go to the base
     * downloader.
     */
    private static final int MAX_CONCURRENT_DOWNLOADS = 1;
    private static final int MAX_QUEUE_SIZE = 200;

    /**
     * Quiet period of the batching loop: requests keep collecting until a 500 ms sleep ends with
     * no new pending request.
     */
    private static final int REQUEST_WAIT_MS = 500;

    private static final String DOWNLOAD_ATTRIBUTE_KEY = "download";
    private static final String DOWNLOAD_TOKEN_ATTRIBUTE_KEY = "downloadToken";

    private static final String TAG = ElvavoStoreDownloader.class.getSimpleName();

    /**
     * Held weakly so this downloader does not keep the storefront manager alive; each use checks
     * for null and fails or stops when it is gone.
     */
    private final WeakReference<ElvavoStorefrontManager> storefrontManagerRef;
    /**
     * Requests waiting for the next bulk token request; changed under this object's lock and
     * drained by requestBulkDownloadTokens.
     */
    private final List<WrappedProgressListener> pendingListeners;
    /**
     * Caller listeners keyed by item id, synchronized because purchase and token callbacks touch
     * it outside the lock. A key here rejects duplicate downloads of the same item, and callbacks
     * check whether their key is still present to tell whether the request was canceled meanwhile.
     * Values may be null.
     */
    private final Map<String, ProgressListener> activeListeners;

    private String appIdentifier;
    private String deviceId;

    /**
     * Running batching loop; a new one is submitted only when none exists or the last one has
     * finished.
     */
    private Future<?> bulkFuture;

    ElvavoStoreDownloader(@NonNull String applicationIdentifier,
                         @NonNull String deviceIdentifier,
                         @Nonnull ElvavoStorefrontManager storefrontManager) {
        super(MAX_CONCURRENT_DOWNLOADS, MAX_QUEUE_SIZE);
        this.storefrontManagerRef = new WeakReference<>(storefrontManager);
        this.appIdentifier = applicationIdentifier;
        this.deviceId = deviceIdentifier;
        this.pendingListeners = new ArrayList<>();
        this.activeListeners = Collections.synchronizedMap(new HashMap<String, ProgressListener>());
    }

    /**
     * Reads the download URL and token from the applying's attributes; the token is read only when
     * a URL exists, so a non-null token implies a URL. Missing either fails the task with
     * CannotGetDownloadToken instead of starting a transfer.
     */
    @Override
    protected void processRequest(@Nonnull ElvavoDownloaderListener<ElvavoStoreDownloadTask> queueListener) {
        ElvavoStoreDownloadTask storeDownloadTask = queueListener.getDownloadTask();
        ServerApplying serverApplying = storeDownloadTask.serverApplying;

        String downloadUrl = null;
        String downloadToken = null;

        if (serverApplying != null) {
            Map<String, String> attributes = serverApplying.getAttributes();
            if (attributes != null) {
                downloadUrl = attributes.get(DOWNLOAD_ATTRIBUTE_KEY);
                if (downloadUrl != null) {
                    downloadToken = attributes.get(DOWNLOAD_TOKEN_ATTRIBUTE_KEY);
                }
            }
        }

        if (downloadToken != null) {
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", FileTransferUtil.genAuthorizationHeader(appIdentifier, deviceId, downloadToken));

            // The user's JID is appended as a path segment, so a URL U is fetched as U + "/" +
            // JID; the returned thread is kept on the queue listener.
            queueListener.setDownloadThread(FileDownload.downloadFromMfsAsync(downloadUrl + "/" + ElvavoDatabase.User.getUserJid(),
                    storeDownloadTask.downloadLocation.getAbsolutePath(),
                    queueListener,
                    headers,
                    -1));
        } else {
            queueListener.transferFailed(ElvavoStoreDownloadError.CannotGetDownloadToken.getCode(), null);
        }
    }

    /**
     * Entry point for a catalog item. An existing purchased transaction goes straight to the
     * transaction overload; otherwise a free item is bought first and downloaded from the purchase
     * callback, while a priced unpaid item fails with NotPurchasedYet. Runs under this object's
     * lock, so duplicate checks and queueing do not interleave.
     */
    public synchronized void put(@Nonnull final ServerItem downloadItem,
                                 @Nonnull final File downloadFolder,
                                 @Nullable final ProgressListener progressListener) {
        final String itemId = downloadItem.getIdentifier();

        if (isAlreadyDownloading(itemId, progressListener)) {
            return;
        }

        ManagedObjectContext managedObjectContext = new ManagedObjectContext();
        DBStoreTransaction itemTransaction = ManagedObjectFactory.StoreTransaction.getTransactionByItemId(downloadItem.getIdentifier(), managedObjectContext);
        if (itemTransaction != null && itemTransaction.isPurchased()) {
            // Start to download immediately
            put(itemTransaction, downloadFolder, progressListener);
        } else {
            if (downloadItem.isFreeItem()) {
                // Registering before the purchase rejects repeat requests while it runs and lets
                // cancelDownload mark this request canceled by removing the key.
                activeListeners.put(itemId, progressListener);

                ElvavoStorefrontManager storefrontManager = storefrontManagerRef.get();
                if (storefrontManager != null) {
                    storefrontManager.purchaseItem(downloadItem, null, new ElvavoStorefrontManager.OnPurchaseFinishedListener() {
                        @Override
                        public void onResult(final Boolean isSuccess, final String transactionId, String receiptUrl) {
                            // True when the key is still present, meaning no cancel happened
                            // during the purchase. The key is removed before calling put so that
                            // put's duplicate check does not reject this same request.
                            final boolean cancelBefore = activeListeners.containsKey(itemId);
                            final ProgressListener actualListener = activeListeners.remove(itemId);

                            // A null purchase result counts as success.
                            if (isSuccess == null || isSuccess) {
                                if (cancelBefore) {
                                    ManagedObjectContext managedObjectContext = new ManagedObjectContext();
                                    DBStoreTransaction transaction = ManagedObjectFactory.StoreTransaction.getTransaction(transactionId, managedObjectContext, false);
                                    put(transaction, downloadFolder, actualListener);
                                } else {
                                    Log.d(TAG, "The download request has been canceled. itemId: " + itemId + " transactionId: " + transactionId);
                                }
                            } else {
                                if (actualListener != null) {
                                    actualListener.transferFailed(ElvavoStoreDownloadError.CannotPurchased.getCode(), null);
                                }
                            }
                        }
                    });
                } else {
                    // storefrontManager has been disposed
                    if (progressListener != null) {
                        progressListener.transferFailed(ElvavoStoreDownloadError.CannotPurchased.getCode(), null);
                    }
                }
            } else {
                // It is a premium item and the user hasn't made the payment
                if (progressListener != null) {
                    progressListener.transferFailed(ElvavoStoreDownloadError.NotPurchasedYet.getCode(), null);
                }
            }
        }
    }

    /**
     * Checks in order for a missing transaction, no purchase, a finished download and a running
     * download; each failure reports its code to the listener and returns. A valid request is
     * queued with an extract folder named after the item id inside downloadFolder.
     */
    public synchronized void put(@Nullable final DBStoreTransaction transaction,
                                 @Nonnull final File downloadFolder,
                                 @Nullable final ProgressListener progressListener) {
        if (transaction == null) {
            Log.e(TAG, "The item going to be download is a priced item not paid.");
            if (progressListener != null) {
                progressListener.transferFailed(ElvavoStoreDownloadError.NotPurchasedYet.getCode(), null);
            }
            return;
        }

        if (!transaction.isPurchased()) {
            Log.e(TAG, "The item has not been purchased!");
            if (progressListener != null) {
                progressListener.transferFailed(ElvavoStoreDownloadError.NotPurchasedYet.getCode(), null);
            }
            return;
        }

        if (transaction.isDownloadAlready()) {
            Log.e(TAG, "The item has been download already!");
            if (progressListener != null) {
                progressListener.transferFailed(ElvavoStoreDownloadError.DownloadAlready.getCode(), null);
            }
            return;
        }

        if (isAlreadyDownloading(transaction.getItemId(), progressListener)) {
            return;
        }

        File actualDownloadFolder = new File(downloadFolder, transaction.getItemId());
        enqueueListener(new WrappedProgressListener(transaction, progressListener, actualDownloadFolder));
    }

    /**
     * Reports DownloadInProgress to the new listener only; the listener of the running request is
     * left as it is.
     */
    private boolean isAlreadyDownloading(@Nonnull String itemId, @Nullable ProgressListener progressListener) {
        boolean isAlreadyDownload = activeListeners.containsKey(itemId);

        if (isAlreadyDownload) {
            Log.e(TAG, "download for item : " + itemId + " is under download progress already!");
            if (progressListener != null) {
                FileDownload.DownloadError downloadError = FileDownload.DownloadError.DownloadInProgress;
                progressListener.transferFailed(downloadError.getCode(), null);
            }
        }

        return isAlreadyDownload;
    }

    /**
     * Callers hold this object's lock, as both put methods do, since pendingListeners and
     * bulkFuture are also changed under it.
     */
    private void enqueueListener(@Nonnull WrappedProgressListener listener) {
        activeListeners.put(listener.transaction.getItemId(), listener.progressListener);
        pendingListeners.add(listener);

        if (bulkFuture == null || bulkFuture.isDone()) {
            bulkFuture = ElvavoServiceExecutor.submitToBackgroundThread(waitForRequestsTask);
        }
    }

    private final Runnable waitForRequestsTask = new Runnable() {
        @Override
        public void run() {
            // Samples the pending count, sleeps, and sends only when the count is unchanged.
            // Requests at 0, 300 and 700 ms go out together at about 1500 ms: counts 1, 2 and 3
            // are sampled at 0, 500 and 1000 ms, and only the last sleep sees no change. An
            // interrupt just ends the sleep early; the comparison still runs.
            do {
                int pendingRequests = pendingListeners.size();
                try {
                    Log.d(TAG, "Wait for request.");
                    Thread.sleep(REQUEST_WAIT_MS);
                } catch (InterruptedException e) {
                    Log.w(TAG, "Bonce is interrupted!");
                }

                if (pendingListeners.size() == pendingRequests) {
                    requestBulkDownloadTokens();
                    break;
                }
            } while (true);
        }
    };

    /**
     * Takes all pending requests under the lock and clears bulkFuture so later puts start a fresh
     * wait. If the storefront manager is gone it returns before taking them. All transaction ids
     * go in one applyTransactions call and results are matched back per request.
     */
    private void requestBulkDownloadTokens() {
        ElvavoStorefrontManager storefrontManager = storefrontManagerRef.get();

        if (storefrontManager == null) {
            return;
        }

        final List<WrappedProgressListener> requests = new ArrayList<>();
        synchronized (ElvavoStoreDownloader.this) {
            requests.addAll(pendingListeners);
            pendingListeners.clear();
            bulkFuture = null;
        }

        // Empty when every pending request was canceled during the wait.
        if (requests.isEmpty()) {
            Log.w(TAG, "Are all download reqests canceled?");
            return;
        }

        Log.d(TAG, "getMassiveDownloadTokens Total request: " + requests.size());
        // A set, so equal transaction ids are sent once.
        Set<String> transactionIds = new HashSet<>();
        for (WrappedProgressListener request : requests) {
            transactionIds.add(request.transaction.getTransactionId());
        }

        int error = storefrontManager.getConnect().applyTransactions(transactionIds, new IElvavoStorefrontIQCallback<BulkApplyResponse>() {
            @Override
            public void onResult(BulkApplyResponse result) {
                Set<ServerApplying> applyings = (result == null) ? null : result.getApplyings();
                // A missing or empty response fails every request in the batch with
                // CannotGetDownloadToken and drops its item id, so the item can be requested
                // again.
                if (applyings == null || applyings.isEmpty()) {
                    // All requests are failed!!
                    Log.e(TAG, "Some how server returned some invalid download tokens!");
                    for (WrappedProgressListener request : requests) {
                        activeListeners.remove(request.transaction.getItemId());
                        request.transferFailed(ElvavoStoreDownloadError.CannotGetDownloadToken.getCode(), null);
                    }
                } else {
                    for (WrappedProgressListener request : requests) {
                        final DBStoreTransaction transaction = request.transaction;
                        final String transactionId = transaction.getTransactionId();
                        final String itemId = transaction.getItemId();

                        ServerApplying matchedApplying = null;
                        // A matched applying is removed from the set, so whatever remains
                        // afterwards is logged as extra; the loop breaks right after the removal.
                        for (ServerApplying applying : applyings) {
                            if (transactionId.equals(applying.getTransactionId())) {
                                matchedApplying = applying;
                                applyings.remove(applying);
                                break;
                            }
                        }

                        if (matchedApplying == null) {
                            Log.e(TAG, "Cannot find the applying response! itemId: " + itemId);
                            activeListeners.remove(itemId);
                            request.transferFailed(ElvavoStoreDownloadError.CannotGetDownloadToken.getCode(), null);
                            continue;
                        }

                        // A present key means the request was not canceled; it is removed either
                        // way, since the base downloader tracks the transfer from here on.
                        boolean cancelBefore = activeListeners.containsKey(itemId);
                        activeListeners.remove(itemId);

                        if (cancelBefore) {
                            // The archive sits next to its extract folder: folder/item7 is
                            // extracted from folder/item7.zip.
                            File file = new File(request.extractFolder.getAbsolutePath() + ".zip");
                            ElvavoStoreDownloadTask downloadTask = new ElvavoStoreDownloadTask(matchedApplying, file);
                            download(downloadTask, request);
                        } else {
                            Log.d(TAG, "The download request has been canceled. itemId: " + itemId + " transactionId: " + transactionId);
                        }
                    }

                    if (!applyings.isEmpty()) {
                        Log.e(TAG, "Server returned extra applying(s) : " + applyings.size());
                    }
                }
            }

            @Override
            public void onError(ElvavoIQ error) {
                Log.e(TAG, "Apply for bulk download token failed! ");
                for (WrappedProgressListener request : requests) {
                    String itemId = request.transaction.getItemId();
                    activeListeners.remove(itemId);
                    request.transferFailed(ElvavoStoreDownloadError.CannotGetDownloadToken.getCode(), null);
                }
            }
        });

        // A failing return code fails the whole batch here the same way onError does.
        if (error != ElvavoError.NO_ERROR.code()) {
            Log.e(TAG, "Apply for bulk download token failed! ");
            for (WrappedProgressListener request : requests) {
                String itemId = request.transaction.getItemId();
                activeListeners.remove(itemId);
                request.transferFailed(ElvavoStoreDownloadError.CannotGetDownloadToken.getCode(), null);
            }
        }
    }

    /**
     * Returns the caller's listener while the request is still tracked in activeListeners; after
     * that it finds the item's transaction and unwraps the listener the base downloader holds for
     * that item, or returns null.
     */
    @Override
    @Nullable
    public ProgressListener getProgressListener(@Nonnull String itemId) {
        ProgressListener progressListener = activeListeners.get(itemId);

        if (progressListener == null) {
            ManagedObjectContext managedObjectContext = new ManagedObjectContext();
            DBStoreTransaction itemTransaction = ManagedObjectFactory.StoreTransaction.getTransactionByItemId(itemId, managedObjectContext);

            if (itemTransaction != null) {
                WrappedProgressListener wrappedProgressListener = (WrappedProgressListener) super.getProgressListener(itemTransaction.getItemId());
                progressListener = (wrappedProgressListener == null) ? null : wrappedProgressListener.progressListener;
            }
        }

        return progressListener;
    }

    /**
     * Drops the first pending request for the item and its activeListeners key, so purchase and
     * token callbacks still running see it as canceled, then lets the base class cancel any
     * started transfer.
     */
    @Override
    public synchronized void cancelDownload(@Nonnull String itemId) {
        for (int i = 0; i < pendingListeners.size(); ++i) {
            if (pendingListeners.get(i).transaction.getItemId().equals(itemId)) {
                pendingListeners.remove(i);
                break;
            }
        }

        activeListeners.remove(itemId);
        super.cancelDownload(itemId);
    }

    @Override
    public synchronized void cancelAll() {
        // Clearing both collections makes every callback still running treat its request as
        // canceled.
        pendingListeners.clear();
        activeListeners.clear();
        super.cancelAll();
    }

    /**
     * Forwards progress to the optional caller listener and, on completion, unpacks the archive
     * into extractFolder before reporting.
     */
    private static class WrappedProgressListener implements ProgressListener {
        private final DBStoreTransaction transaction;
        private final ProgressListener progressListener;
        private final File extractFolder;

        WrappedProgressListener(@Nonnull DBStoreTransaction downloadTransaction,
                                @Nullable ProgressListener progressListener,
                                @Nonnull File extractStorage) {
            this.transaction = downloadTransaction;
            this.progressListener = progressListener;
            this.extractFolder = extractStorage;
        }

        @Override
        public void transferStarted(String fileName, long totalSize) {
            if (progressListener != null) {
                progressListener.transferStarted(fileName, totalSize);
            }
        }

        @Override
        public void transferred(long num) {
            if (progressListener != null) {
                progressListener.transferred(num);
            }
        }

        @Override
        public void transferFinished(int resultCode, String message, String filePath) {
            File downloadedFile = new File(filePath);
            String assetFolderName = transaction.getItemId();
            Map<String, String> itemNames = transaction.getNames();
            final boolean INTERNAL_ASSET_FOLDER = false;

            ElvavoAssetManager assetManager = ElvavoAssetManager.getInstance();
            // Parses the package into extractFolder as a non-internal asset folder named by item
            // id, with the item names and icon URL. Success saves the transaction as
            // DownloadAlready, so a later put for it fails with DownloadAlready.
            boolean success = assetManager.parseAssetPackage(assetFolderName,
                    downloadedFile,
                    extractFolder,
                    INTERNAL_ASSET_FOLDER,
                    itemNames,
                    transaction.getIconUrl());

            if (success) {
                ManagedObjectContext context = new ManagedObjectContext();
                context.addManagedObject(transaction);
                transaction.setTransactionState(DBStoreTransaction.TransactionState.DownloadAlready);
                context.saveContext();

                if (progressListener != null) {
                    progressListener.transferFinished(resultCode, message, filePath);
                }
            } else {
                if (progressListener != null) {
                    // A package that cannot be parsed reports InvalidDownloadContent with the file
                    // path as message, and the transaction state stays unchanged.
                    progressListener.transferFailed(ElvavoStoreDownloadError.InvalidDownloadContent.getCode(), filePath);
                }
            }
        }

        @Override
        public void transferFailed(int error, String message) {
            if (progressListener != null) {
                progressListener.transferFailed(error, message);
            }
        }
    }
}
