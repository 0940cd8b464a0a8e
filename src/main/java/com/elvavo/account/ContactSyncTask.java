package com.elvavo.account;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.m800.sdk.user.contact.NativeAddressBookContact;
import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoRequest;
import com.elvavo.channel.packet.ElvavoResponse;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBNativeContact;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.management.messages.MUMSSyncAddressBookRequest;
import com.elvavo.management.messages.MUMSSyncAddressBookResponse;
import com.elvavo.management.messages.dto.MUMSContactInAddressBook;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Syncs native address book changes to the server in batches, then saves the changed contacts and
 * their user flags and queries the roster. Always returns a ContactSyncResult; only errors thrown
 * while waiting on the latch escape call().
 */
public class ContactSyncTask implements Callable<ContactSyncTask.ContactSyncResult> {

    private static final String tag = ContactSyncTask.class.getSimpleName();

    /**
     * Maximum number of entries (deleted and updated together) sent in one sync request
     */
    private static final int batchSize = 200;

    public enum ContactSyncResult {
        /** Sync finished successfully */
        Success,

        Error_RequestTooFrequent,

        Error_OtherTaskRunning,

        /** No channel connected */
        Error_NoConnection,

        Error_NoResponse,

        /** Loading Native Contact error */
        Error_NativeAddressBook,

        Error_InvalidUser,

        Error_InvalidRequest,
    }

    @NonNull
    private Context context;

    private boolean fullSync;
    private boolean rosterDisabled;

    @NonNull
    private ElvavoConnectMassMarket elvavoConnect;

    /**
     * With isFullSync the first request asks the server to clear previously synced data, and every
     * address book contact is sent as a new entry.
     */
    public ContactSyncTask(@NonNull Context context, boolean isFullSync, boolean isRosterDisabled, @NonNull ElvavoConnectMassMarket elvavoConnect) {
        fullSync = isFullSync;
        rosterDisabled = isRosterDisabled;
        this.elvavoConnect = elvavoConnect;
        this.context = context;
    }

    @Override
    public ContactSyncResult call() throws Exception {
        Log.d(tag, "Start ContactSyncTask...");

        Set<Long> deletedEntryContactIds = new HashSet<>();
        Map<Long, MUMSContactInAddressBook> editingNativeContacts = new HashMap<>();
        Map<Long, NativeAddressBookContact> editingNativeContactsById;

        // First check if there is anything to sync with server
        try {
            // Load and check if anything is updated or inserted
            editingNativeContactsById = NativeContactHelper.loadNativeAddressBookChanges(
                    context,
                    deletedEntryContactIds,
                    editingNativeContacts,
                    elvavoConnect.getNativeAddressBookLoader(),
                    fullSync);
        } catch (Exception e) {
            // Nothing has been written to a context yet, so finishSync gets null: it saves nothing
            // but still queries the roster and resets the background flag.
            Log.e(tag, "Failed to load native contacts", e);
            finishSync(null, elvavoConnect);
            return ContactSyncResult.Error_NativeAddressBook;
        }

        ManagedObjectContext ctx = new ManagedObjectContext();
        // These entity changes live only in ctx until finishSync saves it. Sync responses later
        // set the user flags on these same entities.
        Map<Long, DBNativeContact> dbNativeContactsById = NativeContactHelper.updateDbNativeContacts(ctx, editingNativeContactsById);

        // Second, construct all the sync requests
        if (!elvavoConnect.isConnected()) {
            // do nothing
            Log.i(tag, "No ElvavoConnect! Cannot do contact sync with server.");
            return ContactSyncResult.Error_NoConnection;
        } else {
            // stay in background a bit longer to handle all sync queries.
            elvavoConnect.setKeepConnectedInBackground(true);
        }

        // A full sync never counts as having nothing to sync, so even with no contacts one request
        // still goes out carrying only the clear flag.
        boolean nothingToSync = !fullSync && editingNativeContacts.values().isEmpty() && deletedEntryContactIds.isEmpty();
        // With the roster disabled no request is sent, but local changes are still saved and the
        // roster is still queried.
        if (nothingToSync || rosterDisabled) {
            Log.d(tag, "Sync Complete (No contacts need to sync or roster is disabled)");
            finishSync(ctx, elvavoConnect);
            return ContactSyncResult.Success;
        }

        // Build the sync requests and send them, then wait for all responses
        List<MUMSSyncAddressBookRequest> syncRequests = new ArrayList<>();
        // Offset 0 starts at the first deleted entry. Only this first request carries the
        // full-sync clear flag.
        buildSyncRequests(syncRequests, fullSync, 0, new ArrayList<>(editingNativeContacts.values()), new ArrayList<>(deletedEntryContactIds));
        // One count per request. Each request counts down exactly once, on response, on error or
        // when sending fails, so the await below ends after the last one.
        CountDownLatch finishSignal = new CountDownLatch(syncRequests.size());
        // This is non-zero only when no channel is available. Failed sends of single requests are
        // counted down and still return NO_ERROR.
        int err = sendSyncRequests(syncRequests, dbNativeContactsById, elvavoConnect, finishSignal);
        if (err != ElvavoError.NO_ERROR.code()) {
            // Only happens when no channel or no valid channel
            finishSync(ctx, elvavoConnect);
            return ContactSyncResult.Error_NoConnection;
        } else {
            try {
                // Waiting first ensures that the user flags applied by the response callbacks are
                // in ctx before finishSync saves it.
                finishSignal.await();
            } finally {
                finishSync(ctx, elvavoConnect);
            }
        }

        return ContactSyncResult.Success;
    }

    /**
     * This function should be called at the end of sending sync requests
     *
     * @param ctx Can be null so as to provide finish hook before anything is saved
     */
    private void finishSync(@Nullable ManagedObjectContext ctx, @NonNull IElvavoConnect elvavoConnect) {
        // If saving throws, the roster query is skipped, but the background flag is still reset.
        try {
            if (ctx != null) {
                Log.d(tag, "Save native contacts into database");
                ctx.saveContext();
            }

            // Always query the roster.
            elvavoConnect.getElvavoRoster().queryRoster();
        } finally {
            // Let ElvavoConnect go back to normal procedure.
            elvavoConnect.setKeepConnectedInBackground(false);

            Log.d(tag, "Contact sync finished");
        }
    }

    /**
     * Builds the sync requests for updatedEntries and toBeDeletedEntries.
     * Multiple requests are built if necessary, so that no request holds more than batchSize entries.
     * Deleted entries are sent first, updated entries fill the remaining quota.
     *
     * @param requests A collection of requests
     * @param clearPreviousData Whether the server should clear previously synced data
     * @param offset Position to start from, counted over the deleted entries followed by the updated entries
     * @param updatedEntries List of modified native address book
     * @param toBeDeletedEntries List of deleted native address book
     */
    private void buildSyncRequests(
            List<MUMSSyncAddressBookRequest> requests,
            boolean clearPreviousData,
            int offset,
            @Nullable List<MUMSContactInAddressBook> updatedEntries,
            @Nullable List<Long> toBeDeletedEntries) {

        // Example with 250 deleted and 100 updated entries: the first request sends deleted 0–199
        // and uses the whole quota. The second sends deleted 200–249 plus updated 0–99, and the
        // offset ends at 350.
        int quota = batchSize;
        // call() always passes a non-null deleted list, so from there at least one request is
        // always built.
        if ((updatedEntries == null || updatedEntries.size() == 0) && (toBeDeletedEntries == null)) {
            Log.d(tag, "sendSyncAddressBookRequests stop - No updatedEntries and no deletedEntries.");
            return;
        }
        int updatedEntryCount = 0;
        int deletedEntryCount = 0;
        List<MUMSContactInAddressBook> updatedEntriesToSend = null;
        List<Long> toBeDeletedEntriesToSend = null;
        boolean isUpdatedEntryFinished = true;

        /** First, check the toBeDeletedEntries array size */
        if (toBeDeletedEntries != null) {
            /** If all deleted entries are sent already, skip this */
            if (offset >= toBeDeletedEntries.size()) {
                Log.d(tag, "Synced all deleted entry already.");
                isUpdatedEntryFinished = true;
            } else {
                /** Number of deleted entries not sent yet */
                deletedEntryCount = toBeDeletedEntries.size() - offset;

                /**
                 * No remaining entry if the remaining deleted entries fit into the quota, unless they
                 * use it up while updated entries are still waiting
                 */
                isUpdatedEntryFinished = deletedEntryCount < quota
                        || (deletedEntryCount == quota && (updatedEntries == null || updatedEntries.isEmpty()));

                // Deleted entries exceed the quota, so isUpdatedEntryFinished stays false even if
                // the updated branch below is skipped. That forces the recursive call.
                if (!isUpdatedEntryFinished) {
                    /** More entries left, only send as many as the quota allows */
                    deletedEntryCount = quota;
                }

                // Set the toBeDeletedEntriesToSend array
                toBeDeletedEntriesToSend = toBeDeletedEntries.subList(offset, offset + deletedEntryCount);
                // Compute the remaining post size
                quota = quota - deletedEntryCount;
                // Move the offset, so it won't get duplicated data next loop
                offset = offset + deletedEntryCount;
            }
        }

        /** if there are more unsend updated entries */
        if (updatedEntries != null) {
            /** if all quota are used by toBeDeletedEntriesToSend, skipping the update process */
            if (quota <= 0) {
                Log.d(tag, "All sync quota used by delete entries already...");
            } else {
                /**
                 * The offset counts the deleted entries first, so the offset inside updatedEntries
                 * is the offset minus the number of deleted entries
                 */
                int updatedEntryOffset = offset - (toBeDeletedEntries == null ? 0 : toBeDeletedEntries.size());
                /** if for some reason the updatedEntryOffset is < 0, there is some logic error */
                if (updatedEntryOffset < 0) {
                    // Reached only if the offset is still inside the deleted entries while quota
                    // remains, which the deleted branch above does not allow.
                    Log.wtf(tag, "Some logic is wrong here!!!");
                } else {
                    // Example: offset 250 with 250 deleted entries gives updatedEntryOffset 0.
                    // With 150 quota and 100 updated entries, all 100 fit and the method finishes.
                    updatedEntryCount = updatedEntries.size() - updatedEntryOffset;
                    isUpdatedEntryFinished = updatedEntries.size() <= updatedEntryOffset + quota;

                    /**
                     * If not all updatedEntries consumed, the count should set to quota to prevent
                     * the duplicated post of the same records
                     */
                    if (!isUpdatedEntryFinished) {
                        updatedEntryCount = quota;
                    }

                    // Set the updatedEntriesToSend array
                    updatedEntriesToSend = updatedEntries.subList(updatedEntryOffset, updatedEntryOffset + updatedEntryCount);
                    // Add the entry size to offset so when it's recursive call, we can have correct offset and range
                    offset = offset + updatedEntryCount;
                }
            }
        }

        Log.d(tag, "Updated entries count = " + updatedEntryCount);

        Log.d(tag, "Delete entries count = " + deletedEntryCount);

        MUMSSyncAddressBookRequest syncAddressBookRequest = new MUMSSyncAddressBookRequest();
        String jid = ElvavoDatabase.User.getUserJid();
        String userId = ElvavoStringUtils.parseName(jid);
        String carrierName = ElvavoStringUtils.parseServer(jid);
        syncAddressBookRequest.setUsername(userId);
        syncAddressBookRequest.setCarrierName(carrierName);
        syncAddressBookRequest.setClearPreviousData(clearPreviousData);

        if (updatedEntriesToSend != null && updatedEntriesToSend.size() > 0) {
            syncAddressBookRequest.setUpdatedEntries(updatedEntriesToSend);
        }

        if (toBeDeletedEntriesToSend != null && toBeDeletedEntriesToSend.size() > 0) {
            syncAddressBookRequest.setDeletedEntries(toBeDeletedEntriesToSend);
        }

        // A request is added even when both lists are empty. This is how a full sync with no
        // changes still reaches the server.
        requests.add(syncAddressBookRequest);

        /** Recursive call for the remaining entries */
        if (!isUpdatedEntryFinished) {
            // Later batches never pass the clear flag, so they do not wipe the entries sent by
            // earlier batches of the same sync.
            buildSyncRequests(requests, false, offset, updatedEntries, toBeDeletedEntries);
        }
    }

    /**
     * Send sync requests by using the channel directly from ElvavoConnect
     * @return Error code, @see ElvavoError
     */
    private int sendSyncRequests(List<MUMSSyncAddressBookRequest> requests, Map<Long, DBNativeContact> nativeContactMap, IElvavoConnect elvavoConnect, CountDownLatch finishSignal) {
        // Sends every request on one channel. A missing channel is the only failure returned, and
        // then no request is sent, so the latch is never counted down.
        ElvavoChannel channel = (elvavoConnect == null) ? null : elvavoConnect.getChannel();
        if (channel == null) {
            Log.e(tag, "Failed to sendSyncAddressBookRequests, no valid channel!");
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }

        // used to guard each sync interval
        boolean needSleepABit = false;

        String deviceId = elvavoConnect.getConfiguration().getDeviceId();
        String applicationKey = elvavoConnect.getConfiguration().getApplicationKey();

        /**
         * Each request gets its own callback, which counts down the finish signal when done
         */
        for (MUMSSyncAddressBookRequest request : requests) {
            request.setDeviceId(deviceId);
            request.setApplicationKey(applicationKey);
            ElvavoRequest elvavoRequest = new ElvavoRequest(request);

            /** Wait between consecutive requests */
            if (!needSleepABit) {
                // No pause before the first request. Each following request waits 3000 ms after
                // the previous send.
                needSleepABit = true;
            } else {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            int err = channel.sendIQ(elvavoRequest, new ElvavoIQCallback() {
                @Override
                public void complete(String requestId, ElvavoIQ response) {
                    // Only ElvavoResponse bodies carry user flags. Any other response type still
                    // counts down.
                    if (response instanceof ElvavoResponse) {
                        MUMSSyncAddressBookResponse elvavoResponse = ((ElvavoResponse) response)
                                .getElvavoResponse(MUMSSyncAddressBookResponse.class);
                        // update ElvavoUserFlag for native contact
                        NativeContactHelper.applyElvavoUserFlags(nativeContactMap, elvavoResponse);
                    }
                    finishSignal.countDown();
                }

                @Override
                public void error(ElvavoIQ elvavoIQ) {
                    Log.e(tag, "Error on sync contact, code = " + elvavoIQ.getPacketError().getCode());
                    finishSignal.countDown();
                }
            });

            // failed to send request, do not wait it
            if (err != ElvavoError.NO_ERROR.code()) {
                // No callback is expected for a request that failed to send, so its count is
                // released here.
                finishSignal.countDown();
            }
        }

        return ElvavoError.NO_ERROR.code();
    }
}
