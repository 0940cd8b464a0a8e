package com.m800.sdk.user;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.m800.sdk.M800Error;
import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.user.contact.IM800Contact;
import com.m800.sdk.user.contact.IM800NativeContact;
import com.m800.sdk.user.contact.M800AddContactRequest;
import com.m800.sdk.user.contact.M800NativeAddressBookLoader;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnegative;

/**
 * Entry point for presence, blocking, user search, contacts and address-book sync.
 */
public interface IM800UserManager {
    /**
     * Delivered both by UserPresenceListener and by QueryLastSeenCallback.
     */
    enum UserPresence {
        Online,
        Offline,
        Hidden
    };

    /**
     * Inside this interface and in its implementors, an unqualified Error means this enum and not
     * java.lang.Error. The platform type must be fully qualified there.
     */
    enum Error {
        RequestTooFrequent,
        OtherTaskRunning,
        NoConnection,
        NoResponse,
        QueryRosterFailed,
        InvalidRequest,
        Unknown
    };


    interface UserPresenceListener {
        /**
         * The JID is passed back so one listener can track many users.
         */
        void onPresenceChanged(String jid, UserPresence presence);
    }

    void addUserPresenceListener(UserPresenceListener userPresenceListener);

    void removeUserPresenceListener(UserPresenceListener userPresenceListener);

    void clearUserPresenceListener();

    interface UserProfileListener {
        void onUserProfileChanged(@NonNull IM800UserProfile userProfile);
    }

    void addUserProfileListener(UserProfileListener userProfileListener);

    void removeUserProfileListener(UserProfileListener userProfileListener);

    void clearUserProfileListeners();

    /**
     * Check if use is currently online.
     *
     * @param jid the full JID of the user you want to check.
     * @return True if user is online, otherwise false.
     */
    boolean isUserOnline(String jid);

    /**
     * Query last_seen status from server.
     * <p/>
     * <p>{@link #isUserOnline(String)}should be used instead of querying this API unless the user
     * presence is unavailable.</p>
     * <p/>
     * <p>All available presence (e.g. online, offline) will be returned back via {@link UserPresenceListener} instead
     * of {@link QueryLastSeenCallback} if user presence are available.</p>
     *
     * @param jid      the full JID of a M800 user you want to query
     * @param callback result will be returned through the callback. Cannot be <code>null</code>.
     */
    void queryLastSeen(String jid, QueryLastSeenCallback callback);

    interface QueryLastSeenCallback {
        /**
         * The JID is echoed back so a single callback instance can serve several concurrent
         * queries.
         */
        void onComplete(String jid, UserPresence presence, Date lastSeen);

        void onError(String jid, M800Error error);
    }

    /**
     * Get whether the M800 user is blocked
     *
     * @param m800UserJID JID of the M800 user
     * @return true if the specified M800 user is blocked
     */
    boolean isM800UserBlocked(String m800UserJID);

    interface BlockM800UserCallback {
        /**
         * isBlocked gives the resulting state, so the same callback type serves both blockM800User
         * and unblockM800User.
         */
        void success(String m800UserJID, boolean isBlocked);

        void error(String m800UserJID, M800PacketError err, String errMsg);
    }

    /**
     * Block a M800 user
     *
     * @param m800UserJID JID of the M800 user
     * @param cb          callback
     */
    void blockM800User(String m800UserJID, BlockM800UserCallback cb);

    /**
     * Unblock a M800 user
     *
     * @param m800UserJID of JID the M800 user
     * @param cb          callback
     */
    void unblockM800User(String m800UserJID, BlockM800UserCallback cb);

    interface ReportM800UserCallback {
        void success(String m800UserJID);

        void error(String m800UserJID, M800PacketError err, String errMsg);
    }

    /**
     * Report Abuse with a M800 user
     *
     * @param m800UserJID JID of the M800 user
     * @param cb          callback
     */
    void reportM800User(String m800UserJID, ReportM800UserCallback cb);

    /**
     * Report Abuse with a M800 user
     *
     * @param m800UserJID JID of the M800 user
     * @param reason      attach a reason for the report. Presents null if no report reason
     * @param cb          callback
     */
    void reportM800User(String m800UserJID, @Nullable String reason, ReportM800UserCallback cb);

    interface OnUserBlockStatusChangedListener {
        void onUserBlockStatusChanged(String m800UserJID, boolean isBlocked);
    }

    void addOnUserBlockStatusChangedListener(@NonNull OnUserBlockStatusChangedListener listener);

    void removeUserBlockStatusChangedListener(OnUserBlockStatusChangedListener listener);

    /**
     * Find local M800 users by location
     *
     * @param callback The callback to receive the list of IM800UserProfile that represent M800 users.
     */
    void findM800UsersByLocation(double latitude, double longitude, FindM800UsersCallback callback);

    /**
     * Get my recommended friend list
     *
     * @param callback        The callback to receive the recommended friend list
     * @param isRefreshNeeded true to request the server to refresh the list. Although the server
     *                        will refresh the list at least once per day.
     */
    void findM800UsersByRecommendation(FindM800UsersCallback callback, boolean isRefreshNeeded);

    /**
     * Remove a recommended user from the recommended friend list. Note that if the server doesn't
     * fetch the user again in the recommended friend list, it won't appear again when the
     * recommended friend list is re-downloaded from the server
     *
     * @param jid      The JID to remove from the recommended friend list
     * @param callback the callback to receive the success or failure of this operation
     */

    void removeM800UserFromRecommendation(String jid, RemoveRecommendationCallback callback);

    /**
     * Find M800 user by PIN
     *
     * @param pin      The PIN to search for with or without the hyphens. For example, both
     *                 "000123456" and "000-123456" are valid.
     * @param callback The callback to receive whether the search is success or not
     */
    void findM800UserByPin(String pin, FindM800UserByPinCallback callback);

    /**
     * Get the M800 user profile profile from the local cache. If no profile is found in the cache,
     * null is returned. To query it from the server, use findM800UserByJIDFromServer() which will
     * return the IM800UserProfile in the callback.
     *
     * @param m800UserJID The JID of the M800 user to query for
     * @return The corresponding M800 user profile if it is in the cached
     */
    IM800UserProfile findM800UserByJIDFromLocal(String m800UserJID);

    /**
     * Get a M800 user profile from server, if there is one.
     * This method will make a connection to the server.
     *
     * @param m800UserJID The JID of the M800 user to query for
     * @param callback    The callback to receive the result, even when the result profile is null.
     */
    void findM800UserByJIDFromServer(String m800UserJID, FindM800UserByJIDCallback callback);

    /**
     * Find M800 user by phone number
     *
     * @param callback The callback to receive whether the search is success or not
     */
    void findM800UserByPhoneNumberFromServer(String countryCode, String phoneNumber, FindM800UserByPhoneNumberCallback callback);

    /**
     * queryKey is whatever the caller searched by. The subinterfaces below override only to rename
     * it.
     */
    interface FindSingleM800UserCallback {
        void complete(String queryKey, IM800UserProfile userProfile, boolean fromLocalCache);

        void error(String queryKey, M800PacketError err, String errMsg);
    }

    interface FindM800UsersCallback {
        void complete(List<IM800UserProfile> userProfileList);

        void error(M800PacketError err, String errMsg);
    }

    /**
     * Has the same shape as FindSingleM800UserCallback but does not extend it, so it cannot be
     * passed where that type is expected.
     */
    interface FindM800UserByJIDCallback {
        void complete(String m800UserJID, IM800UserProfile userProfile, boolean isFromCache);

        void error(String m800UserJID, M800PacketError err, String errMsg);
    }

    /**
     * The overrides add no behaviour. They only rename queryKey to the phone number that was
     * searched.
     */
    interface FindM800UserByPhoneNumberCallback extends FindSingleM800UserCallback {
        @Override
        void complete(String m800PhoneNumber, IM800UserProfile userProfile, boolean fromLocalCache);

        @Override
        void error(String m800PhoneNumber, M800PacketError err, String errMsg);
    }

    /**
     * Here queryKey is the PIN exactly as the caller passed it. The PIN may be given with or
     * without hyphens.
     */
    interface FindM800UserByPinCallback extends FindSingleM800UserCallback {
        @Override
        void complete(String pin, IM800UserProfile userProfile, boolean fromLocalCache);

        @Override
        void error(String pin, M800PacketError err, String errMsg);
    }

    interface RemoveRecommendationCallback {
        void success(String removedJID);

        /**
         * The third argument is named m800ErrorCode but is a String, in the same position where
         * other callbacks pass a message.
         */
        void error(String jid, M800PacketError error, String m800ErrorCode);
    }

    //Get M800 contacts from local cache
    @NonNull
    List<IM800Contact> getM800Contacts();

    /**
     * Look up for a M800 contact in the database by JID
     *
     * @return The contact with the jid that matches the [jid] or null if no matching result is found
     */
    IM800Contact findM800ContactByJID(String jid);

    /**
     * Look up for a M800 contact in the database by phone number
     *
     * @return The contact with the phone number that matches the [phoneNumber] or null if no matching result is found
     */
    IM800Contact findM800ContactByPhoneNumber(String phoneNumber);

    /**
     * Find a native contact in the database by information of a M800 user. If no M800 user
     * information is provided, null is returned. If no native contact that matches the information,
     * null is also returned.
     *
     * @param m800User M800 user information to query for the matching native contact.
     * @return A matched native contact or null if there is no matching native contact is found
     */
    IM800NativeContact findM800NativeContactsByJID(String m800User);

    /**
     * Never null; with no native contacts this is an empty list.
     */
    @NonNull
    List<IM800NativeContact> getM800NativeContacts();

    /**
     * The ID is taken as a String, while IM800NativeContact.getContactID returns a long. Callers
     * convert between the two.
     */
    IM800NativeContact findM800NativeContactByID(String id);

    void queryM800ContactRoster();

    /**
     * Remove an existing contact from the server-side contact
     * list. The corresponding event will be notified through the listener.
     *
     * @param jid The JID of the contact you want to remove.
     * @return A M800PacketError code to indicate whether your request is invalid or the SDK
     * is currently busy.
     */
    M800PacketError removeM800Contact(@NonNull String jid);

    /**
     * Removes every registered Listener, including ones added by other components.
     */
    void clearContactChangeListeners();

    void addContactChangeListener(@NonNull Listener listener);

    void removeContactChangeListener(@NonNull Listener listener);

    /**
     * Must not be null. The loader supplies the native address book entries to the SDK.
     */
    void setNativeAddressBookLoader(@NonNull M800NativeAddressBookLoader nativeAddressBookLoader);

    /**
     * Annotated as nonnegative. Zero is allowed, negative values are not.
     */
    void setMinimumContactSyncTimeInterval(@Nonnegative long duration);

    /**
     * The flag is passed through to the sync and controls whether every phone number is uploaded.
     */
    void startSyncNativeAddressBook(boolean uploadAllPhoneNumbers);

    boolean isNativeAddressBookSyncInProgress();

    /**
     * Lookup is keyed by both JID and direction. The same JID with the other direction is a
     * separate entry.
     */
    M800AddContactRequest getAddContactRequest(String JID, M800AddContactRequest.Direction direction);

    /**
     * Return the number of add contact requests available in the cache.
     *
     * @return The count. Return -1 if the add-contact-request is disabled.
     */
    int getAddContactRequestsCount(M800AddContactRequest.Direction direction);

    /**
     * Never null; returns an empty list when no requests of that direction exist.
     */
    @NonNull
    List<M800AddContactRequest> getM800AddContactRequests(M800AddContactRequest.Direction direction);

    /**
     * Returns an M800PacketError immediately, the same way removeM800Contact does. accept, decline
     * and cancel follow the same pattern.
     */
    M800PacketError requestAddM800Contact(@NonNull M800AddContactRequest addContact);

    M800PacketError acceptM800AddContactRequest(String JID);

    M800PacketError declineM800AddContactRequest(String JID);

    M800PacketError cancelM800AddContactRequest(String JID);

    /**
     * One listener receives roster, sync and add-contact events. onContactSyncError receives this
     * interface's own Error enum.
     */
    interface Listener {
        void onQueryRosterStart();

        void onContactSyncCompleted(boolean success);

        void onContactSyncError(Error error);

        void onNewAddContactRequest(M800AddContactRequest addContact);

        /**
         * The direction tells whether the completed request was sent by us or received from the
         * other user.
         */
        void onAddContactRequestComplete(String JID, M800AddContactRequest.Direction direction, boolean success);
    }
}
