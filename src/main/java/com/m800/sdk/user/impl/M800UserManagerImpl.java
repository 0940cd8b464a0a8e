/*
 * Exposes the user and contact API on top of a connection object that can be attached, replaced or
 * cleared at any time. Lookups such as contacts, native contacts, profiles, add-contact requests
 * and block state read local database tables through cursors or the managed-object factory, and
 * they work without a connection. Block, report, search, recommendation and friend-request calls
 * go through the connection: a failure before anything is sent is posted to the caller's callback
 * on the main thread, and later replies arrive through the private response handlers. Roster,
 * presence and database-change events received as a listener are posted to the main thread and
 * fanned out to the registered listener collections. The connection, roster and presence storage
 * are shared state that setElvavoConnect writes and the synchronized getters read.
 */
package com.m800.sdk.user.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.m800.sdk.M800Error;
import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.common.M800PacketErrorUtil;
import com.m800.sdk.user.IM800UserManager;
import com.m800.sdk.user.IM800UserProfile;
import com.m800.sdk.user.contact.IM800Contact;
import com.m800.sdk.user.contact.IM800NativeContact;
import com.m800.sdk.user.contact.M800AddContactRequest;
import com.m800.sdk.user.contact.M800NativeAddressBookLoader;
import com.elvavo.Log;
import com.elvavo.account.ContactSyncTask;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoBlockIQ;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.channel.packet.ElvavoResponse;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.ElvavoPresenceManager;
import com.elvavo.connect.ElvavoRoster;
import com.elvavo.connect.listener.IElvavoPresenceListener;
import com.elvavo.connect.listener.IElvavoRosterListener;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.CursorFactory;
import com.elvavo.database.DBAddFriendRequest;
import com.elvavo.database.DBBlockedUser;
import com.elvavo.database.DBElvavoUserView;
import com.elvavo.database.DBNativeContact;
import com.elvavo.database.DBSuggestedProfile;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ElvavoCursorFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObject;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.management.messages.MUMSGetUserProfileResponse;
import com.elvavo.management.messages.MUSSFindSingleUserRequest;
import com.elvavo.management.messages.MUSSFindSingleUserResponse;
import com.elvavo.management.messages.MUSSFindUsersByLocationResponse;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSProfileQueryResponse;
import com.elvavo.management.messages.dto.UserDetails;
import com.elvavo.management.messages.dto.UserDetailsWithLocation;
import com.elvavo.roster.ElvavoPresenceStorage;
import com.elvavo.roster.ElvavoRosterSource;
import com.elvavo.type.ElvavoError;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.elvavo.utils.ElvavoStringUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Acts as its own presence, roster and managed-object listener, so events from the connection
 * layer and from the database arrive through the callback methods defined further down in this
 * class.
 */
public class M800UserManagerImpl implements IM800UserManager, IElvavoPresenceListener, IElvavoRosterListener, ManagedObjectContext.ManagedObjectListener {

    private static final String TAG = M800UserManagerImpl.class.getSimpleName();

    /**
     * Anchored to the whole input and needs at least one ASCII letter or digit, so "abc123"
     * matches while "ab-12" and the empty string fail and are reported as INVALID_PARAMETER.
     */
    private static final Pattern PIN_PATTERN = Pattern.compile("^[a-zA-Z0-9]+$");

    /**
     * Column name used in two places: to detect that an add-friend request's jid value changed,
     * and to recover the jid of a deleted blocked-user record from its original values.
     */
    private static final String JID_FIELD = "jid";

    /**
     * 60 * 1000 = 60000 ms; this is the starting value of minContactSyncInterval until
     * setMinimumContactSyncTimeInterval replaces it.
     */
    private static final long DEFAULT_CONTACT_SYNC_INTERVAL = 60 * 1000; // 1 min in ms

    /**
     * Used only to get the ContentResolver when the contacts observer is registered or
     * unregistered.
     */
    private Context context;

    /**
     * roster, connect and presenceStorage are written together in the synchronized
     * setElvavoConnect and read through synchronized getters, so a reader never sees a connection
     * paired with the roster of a different one.
     */
    private ElvavoRoster roster;
    private ElvavoConnectMassMarket connect;
    private ElvavoPresenceStorage presenceStorage;

    /**
     * Copy-on-write set: main-thread iteration in notifyBlockStatusChanged can run while other
     * threads add or remove, and adding the same listener twice keeps one entry.
     */
    private Set<OnUserBlockStatusChangedListener> blockStatusListeners = new CopyOnWriteArraySet<>();
    /**
     * A queue rather than a set, so a listener added twice is called twice per event; remove takes
     * out one occurrence.
     */
    private Queue<UserPresenceListener> presenceListeners;
    /**
     * Final and copy-on-write; iterated on the main thread by notifyUserProfileChanged while other
     * threads may change it.
     */
    private final Set<UserProfileListener> userProfileListeners = new CopyOnWriteArraySet<>();
    /**
     * Receives sync errors, roster query events, new add-contact requests, completed requests and
     * block-driven refreshes; duplicates are kept, as with presenceListeners.
     */
    private Queue<Listener> contactChangeListeners;
    /**
     * Built with a main-looper Handler, so onChange runs on the main thread; the sync it starts is
     * moved to a background thread by startSyncNativeAddressBook.
     */
    private ContentObserver contactObserver = new ContactContentObserver(new Handler(Looper.getMainLooper()));
    /**
     * Keeps registration and unregistration paired so setNativeContactSyncEnabled can be called
     * repeatedly with the same value.
     */
    private boolean contactObserverRegistered = false;

    /**
     * Kept here so that an interval set while disconnected still reaches the next connection in
     * setElvavoConnect.
     */
    private AtomicLong minContactSyncInterval;

    /**
     * Held here so that a loader set before any connection exists is still passed to each
     * connection that setElvavoConnect later receives.
     */
    private M800NativeAddressBookLoader nativeAddressBookLoader;

    /**
     * Registration goes to a static registry on ManagedObjectContext, so changes to blocked users,
     * add-friend requests and user profiles are delivered from construction on, even before a
     * connection is attached.
     */
    public M800UserManagerImpl(Context context) {
        this.context = context;
        presenceListeners = new ConcurrentLinkedQueue<>();
        contactChangeListeners = new ConcurrentLinkedQueue<>();
        minContactSyncInterval = new AtomicLong(DEFAULT_CONTACT_SYNC_INTERVAL);

        ManagedObjectContext.registerManagedObjectListener(DBBlockedUser.TABLE, this);
        ManagedObjectContext.registerManagedObjectListener(DBAddFriendRequest.TABLE, this);
        ManagedObjectContext.registerManagedObjectListener(DBUserProfile.TABLE, this);
    }

    /**
     * Turns observation of ContactsContract.Data.CONTENT_URI on or off; notifyForDescendants is
     * false. Enabling twice registers once, and disabling when not registered does nothing.
     */
    public void setNativeContactSyncEnabled(boolean enabled) {
        ContentResolver resolver = context.getContentResolver();
        if (enabled && !contactObserverRegistered) {
            resolver.registerContentObserver(ContactsContract.Data.CONTENT_URI, false, contactObserver);
            contactObserverRegistered = true;
        } else if (!enabled && contactObserverRegistered) {
            resolver.unregisterContentObserver(contactObserver);
            contactObserverRegistered = false;
        }
    }

    /**
     * Attaches a connection, or detaches with null. With a connection it forwards the stored
     * loader, subscribes this object to the roster and presence storage, and pushes the stored
     * sync interval; with null it clears roster and presenceStorage so methods that check them
     * report no connection.
     */
    public synchronized void setElvavoConnect(ElvavoConnectMassMarket connect) {
        this.connect = connect;
        // The loader is only forwarded when both it and the connection exist; a loader set later
        // is forwarded by setNativeAddressBookLoader instead.
        if (nativeAddressBookLoader != null && connect != null) {
            connect.setNativeAddressBookLoader(nativeAddressBookLoader);
        }

        if (connect != null) {
            this.roster = connect.getElvavoRoster();
            this.roster.addRosterListener(this);
            presenceStorage = connect.getPresenceStorage();
            presenceStorage.addPresenceListener(this);
            this.connect.setMinContactSyncInterval(minContactSyncInterval.get());
        } else {
            this.roster = null;
            presenceStorage = null;
        }
    }

    /**
     * Callers copy the result into a local variable so that a concurrent setElvavoConnect(null)
     * cannot turn it null between the check and the use.
     */
    private synchronized ElvavoPresenceStorage getPresenceStorage() {
        return presenceStorage;
    }

    @Override
    public IM800Contact findM800ContactByJID(String jid) {
        M800ContactImpl result = null;
        if (!TextUtils.isEmpty(jid)) {
            String[] whereArgs = new String[]{jid};
            Cursor cursor = CursorFactory.query(ElvavoTable.ElvavoUserView, null, "jid=?", whereArgs, null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    DBElvavoUserView userView = ManagedObjectFactory.newElvavoUserView();
                    userView.fromCurrentCursor(cursor);

                    // Every contact built by this class gets the media URI current at the time of
                    // the call.
                    URI mfsUri = ManagedObjectFactory.UserProfile.getMfsUri();

                    result = new M800ContactImpl(userView, mfsUri);
                }

                cursor.close();
            }
        }

        return result;
    }

    @Override
    public IM800Contact findM800ContactByPhoneNumber(String phoneNumber) {
        M800ContactImpl result = null;
        if (!TextUtils.isEmpty(phoneNumber)) {
            //M800 users' phone numbers needs to be in the format that begins with the '+'
            String phoneNumberWithPlus = phoneNumber.startsWith("+") ? phoneNumber : "+" + ElvavoDatabase.User.getCurrentUserCallCode() + phoneNumber;
            String[] whereArgs = new String[]{phoneNumberWithPlus};
            Cursor cursor = CursorFactory.query(ElvavoTable.ElvavoUserView, null, "phone=?", whereArgs, null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    DBElvavoUserView userView = ManagedObjectFactory.newElvavoUserView();
                    userView.fromCurrentCursor(cursor);

                    URI mfsUri = ManagedObjectFactory.UserProfile.getMfsUri();

                    result = new M800ContactImpl(userView, mfsUri);
                }

                cursor.close();
            }
        }

        return result;
    }

    @Override
    public M800PacketError removeM800Contact(@NonNull String jid) {
        if (TextUtils.isEmpty(jid)) {
            throw new IllegalArgumentException("Empty JID!");
        }

        M800PacketError error;
        if (ManagedObjectFactory.ElvavoUser.queryElvavoUserByJid(jid) == null) {
            error = M800PacketError.BAD_REQUEST;

        } else {
            ElvavoConnectMassMarket connect = getConnect();
            if (connect == null) {
                error = M800PacketError.NOT_CONNECTED_SERVER;

            } else {
                int errorCode = connect.removeElvavoFriend(jid);
                if (errorCode == ElvavoError.NO_ERROR.code()) {
                    error = M800PacketError.NO_ERROR;
                } else if (errorCode == ElvavoError.BAD_REQUEST.code()) {
                    error = M800PacketError.BAD_REQUEST;
                } else {
                    error = M800PacketError.NOT_CONNECTED_SERVER;
                }
            }
        }

        return error;
    }

    @Override
    public void addOnUserBlockStatusChangedListener(@NonNull OnUserBlockStatusChangedListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        blockStatusListeners.add(listener);
    }

    @Override
    public void removeUserBlockStatusChangedListener(@NonNull OnUserBlockStatusChangedListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }

        blockStatusListeners.remove(listener);
    }

    @Override
    public void blockM800User(String JID, BlockM800UserCallback blockM800UserCallback) {
        sendBlockRequest(JID, blockM800UserCallback, true);
    }

    @Override
    public void unblockM800User(String JID, BlockM800UserCallback blockM800UserCallback) {
        sendBlockRequest(JID, blockM800UserCallback, false);
    }

    /**
     * Builds a block or unblock IQ for the single jid and sends it on the connection's channel.
     * Only failures found before or during sending are reported here; success is left to
     * BlockResponseHandler, so the callback hears exactly one outcome per call.
     */
    private void sendBlockRequest(final String jid, final BlockM800UserCallback callback, boolean doBlock) {
        M800PacketError error;

        if (TextUtils.isEmpty(jid)) {
            error = M800PacketError.INVALID_PARAMETER;

        } else {
            ElvavoConnectMassMarket connect = getConnect();
            if (connect != null) {
                ElvavoBlockIQ blockIQ;
                if (doBlock) {
                    blockIQ = ElvavoBlockIQ.createBlockRequest();
                } else {
                    blockIQ = ElvavoBlockIQ.createUnblockRequest();
                }
                blockIQ.addTarget(jid);

                ElvavoChannel channel = connect.getChannel();
                // Starts as the not-connected code so that a connection without a channel goes
                // through the same error mapping as a failed send.
                int result = ElvavoError.NOT_CONNECTED_SERVER.code();

                if (channel != null) {
                    result = channel.sendIQ(blockIQ, new BlockResponseHandler(callback, jid, doBlock));
                }

                if (result == ElvavoError.NO_ERROR.code()) {
                    error = M800PacketError.NO_ERROR;
                } else {
                    error = M800PacketErrorUtil.getM800PacketError(result);
                }

            } else {
                // No connection at all gives NETWORK_NOT_AVAILABLE, whereas a connection with no
                // channel gives whatever the utility maps the not-connected code to.
                error = M800PacketError.NETWORK_NOT_AVAILABLE;
            }
        }

        // The error is copied into a final local because the anonymous Runnable can only capture
        // effectively final values; with a null callback failures are dropped silently.
        if (error != M800PacketError.NO_ERROR && callback != null) {
            final M800PacketError finalError = error;
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.error(jid, finalError, finalError.getDescription());
                }
            });
        }
    }

    /**
     * Posts one Runnable that walks the listener set on the main thread; it is called from inside
     * a main-thread Runnable in notifyBlockedUserChanged, so listeners run one post later than
     * that code.
     */
    private void notifyBlockStatusChanged(final String jid, final boolean blocked) {
        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (OnUserBlockStatusChangedListener listener : blockStatusListeners) {
                    listener.onUserBlockStatusChanged(jid, blocked);
                }
            }
        });
    }

    @Override
    public void reportM800User(String JID, ReportM800UserCallback reportM800UserCallback) {
        reportM800User(JID, null, reportM800UserCallback);
    }

    @Override
    public void reportM800User(final String jid, @Nullable String reason, final ReportM800UserCallback callback) {
        M800PacketError error;

        if (TextUtils.isEmpty(jid)) {
            error = M800PacketError.INVALID_PARAMETER;

        } else {
            String username = ElvavoStringUtils.parseName(jid);
            String carrier = ElvavoStringUtils.parseServer(jid);
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(carrier)) {
                error = M800PacketError.INVALID_PARAMETER;

            } else {
                ElvavoConnectMassMarket connect = getConnect();
                if (connect != null) {
                    // Success is reported later by ReportResponseHandler, which echoes the
                    // original jid rather than the split parts.
                    int result = connect.reportUser(username, carrier, reason, new ReportResponseHandler(callback, jid));
                    if (result == ElvavoError.NO_ERROR.code()) {
                        error = M800PacketError.NO_ERROR;
                    } else {
                        error = M800PacketErrorUtil.getM800PacketError(result);
                    }
                } else {
                    error = M800PacketError.NETWORK_NOT_AVAILABLE;
                }
            }
        }

        if (error != M800PacketError.NO_ERROR && callback != null) {
            final M800PacketError finalError = error;
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.error(jid, finalError, finalError.getDescription());
                }
            });
        }
    }

    @Override
    public boolean isUserOnline(String jid) {
        ElvavoPresenceStorage presenceStorage = getPresenceStorage();
        return presenceStorage != null && presenceStorage.isUserOnline(jid);
    }

    @Override
    public void queryLastSeen(final String jid, final QueryLastSeenCallback callback) {
        ElvavoPresenceStorage presenceStorage = getPresenceStorage();
        if (presenceStorage == null) {
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(jid, new M800Error(M800Error.M800ErrorCode.IllegalState, "No M800 connection!"));
                }
            });
        } else if (findM800ContactByJID(jid) == null) {
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(jid, new M800Error(M800Error.M800ErrorCode.IllegalArgument, jid + " is not your M800 contact!"));
                }
            });
        } else {
            int result = presenceStorage.getLastSeen(jid, new ElvavoPresenceManager.LastSeenCallback() {
                @Override
                public void lastSeen(final Date lastSeenDate, final LastSeenState state) {
                    if (callback != null) {
                        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // ONLINE maps to Online with no date, LAST_SEEN to Offline with
                                // the server's date, and NEVER_SEEN to Hidden with no date.
                                switch (state) {
                                    case ONLINE:
                                        callback.onComplete(jid, UserPresence.Online, null);
                                        break;
                                    case LAST_SEEN:
                                        callback.onComplete(jid, UserPresence.Offline, lastSeenDate);
                                        break;
                                    case NEVER_SEEN:
                                        callback.onComplete(jid, UserPresence.Hidden, null);
                                        break;
                                }
                            }
                        });
                    }
                }
            }, false);
            // A non-zero return means the query was not sent; it is reported with the same
            // IllegalState message as a missing connection.
            if (result != ElvavoError.NO_ERROR.code()) {
                ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(jid, new M800Error(M800Error.M800ErrorCode.IllegalState, "No M800 connection!"));
                    }
                });
            }
        }
    }

    @Override
    public void findM800UserByPhoneNumberFromServer(String countryCode, final String phoneNumber, final FindM800UserByPhoneNumberCallback callback) {
        M800PacketError error;

        if (!M800ContactUtils.isPhoneNumber(phoneNumber)) {
            error = M800PacketError.INVALID_PARAMETER;

        } else {
            String searchValueWithCallingCode;

            MUSSFindSingleUserRequest.SearchAttributeType searchAttribute = MUSSFindSingleUserRequest.SearchAttributeType.PHONE_NUMBER;

            // A number that already starts with '+' is sent exactly as given; the branches below
            // apply only to numbers without it.
            if(!phoneNumber.startsWith("+")) {
                String currentUserPhoneNumber = ElvavoDatabase.User.getCurrentUserPhoneNumber();
                if(!TextUtils.isEmpty(currentUserPhoneNumber)) {
                    Bundle inParsedBundle = M800ContactUtils.parsePhoneNumber(currentUserPhoneNumber);
                    // An explicit countryCode wins; only when it is empty is one taken from the
                    // nation code parsed out of the current user's own number, if that parse
                    // yields one.
                    if(TextUtils.isEmpty(countryCode) && inParsedBundle.containsKey(PhoneNumberValue.NationCode.name()))
                        countryCode = String.valueOf(inParsedBundle.getInt(PhoneNumberValue.NationCode.name()));

                    if(!TextUtils.isEmpty(countryCode)) {
                        // A plain string prefix test: with countryCode "852", "91234567" becomes
                        // "+85291234567", while "85291234567" is taken to already contain the code
                        // and becomes "+85291234567" too.
                        if(!phoneNumber.startsWith(countryCode))
                            searchValueWithCallingCode = "+" + countryCode + phoneNumber;
                        else
                            searchValueWithCallingCode = "+" + phoneNumber;
                    }
                    else {
                        // With no country code from either source the number is sent with no '+'
                        // added.
                        searchValueWithCallingCode = phoneNumber;
                    }
                }
                else if(!TextUtils.isEmpty(countryCode)) {
                    if(!phoneNumber.startsWith(countryCode))
                        searchValueWithCallingCode = "+" + countryCode + phoneNumber;
                    else
                        searchValueWithCallingCode = "+" + phoneNumber;
                }

                else {
                    searchValueWithCallingCode = phoneNumber;
                }
            }
            else {
                searchValueWithCallingCode = phoneNumber;
            }

            // The connection is read only after normalization; without one the result is
            // NETWORK_NOT_AVAILABLE.
            ElvavoConnectMassMarket connect = getConnect();
            if (connect != null) {
                int result = connect.findSingleUser(searchAttribute, searchValueWithCallingCode, new FindSingleUserResponseHandler(searchValueWithCallingCode, callback));
                if (result == ElvavoError.NO_ERROR.code()) {
                    error = M800PacketError.NO_ERROR;
                } else {
                    error = M800PacketErrorUtil.getM800PacketError(result);
                }

            } else {
                error = M800PacketError.NETWORK_NOT_AVAILABLE;
            }
        }

        // Synchronous failures echo the caller's original phoneNumber, whereas responses from
        // FindSingleUserResponseHandler echo the normalized search value.
        if (callback != null && error != M800PacketError.NO_ERROR) {
            final M800PacketError finalError = error;
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.error(phoneNumber, finalError, finalError.getDescription());
                }
            });
        }
    }

    @Override
    public void findM800UserByPin(final String pin, final FindM800UserByPinCallback callback) {
        if (callback == null) {
            Log.w(TAG, "FindM800UserByPinCallback is null, return!");
            return;
        }

        M800PacketError error;

        if (!M800UserManagerImpl.PIN_PATTERN.matcher(pin).matches()) {
            error = M800PacketError.INVALID_PARAMETER;

        } else {
            MUSSFindSingleUserRequest.SearchAttributeType searchAttribute = MUSSFindSingleUserRequest.SearchAttributeType.PIN;

            ElvavoConnectMassMarket connect = getConnect();
            if (connect != null) {
                int result = connect.findSingleUser(searchAttribute, pin, new FindSingleUserResponseHandler(pin, callback));
                if (result == ElvavoError.NO_ERROR.code()) {
                    error = M800PacketError.NO_ERROR;
                } else {
                    error = M800PacketErrorUtil.getM800PacketError(result);
                }

            } else {
                error = M800PacketError.NETWORK_NOT_AVAILABLE;
            }
        }

        // The callback is known to be non-null here because of the early return, so only the error
        // needs checking.
        if (error != M800PacketError.NO_ERROR) {
            final M800PacketError finalError = error;
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.error(pin, finalError, finalError.getDescription());
                }
            });
        }
    }

    @Override
    public IM800UserProfile findM800UserByJIDFromLocal(String jid) {
        M800UserProfileImpl result = null;
        if (!TextUtils.isEmpty(jid)) {
            ManagedObjectContext context = new ManagedObjectContext();
            DBUserProfile userProfile = ManagedObjectFactory.UserProfile.queryByJid(context, jid, false);
            if (userProfile != null) {
                Log.d(TAG, "Found in UserProfile");
                URI mfsUri = ManagedObjectFactory.UserProfile.getMfsUri();
                result = new M800UserProfileImpl(userProfile, mfsUri);

            } else {
                DBSuggestedProfile suggestedProfile = ManagedObjectFactory.SuggestedProfile.getSuggestedProfileWithJid(jid, context);
                if (suggestedProfile != null) {
                    Log.d(TAG, "Found in SuggestedUserProfile");
                    URI mfsUri = ManagedObjectFactory.UserProfile.getMfsUri();
                    result = new M800UserProfileImpl(suggestedProfile, mfsUri);
                }
            }
        }

        return result;
    }

    @Override
    public void findM800UserByJIDFromServer(final String jid, final FindM800UserByJIDCallback callback) {
        M800PacketError error;

        if (TextUtils.isEmpty(jid)) {
            error = M800PacketError.INVALID_PARAMETER;

        } else {
            ElvavoConnectMassMarket connect = getConnect();
            if (connect != null) {
                int result = connect.requestUserProfile(jid, new FindM800UserByJIDResponseHandler(jid, callback));
                if (result == ElvavoError.NO_ERROR.code()) {
                    error = M800PacketError.NO_ERROR;
                } else {
                    error = M800PacketErrorUtil.getM800PacketError(result);
                }

            } else {
                error = M800PacketError.NOT_CONNECTED_SERVER;
            }
        }

        if (callback != null && error != M800PacketError.NO_ERROR) {
            final M800PacketError finalError = error;
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.error(jid, finalError, finalError.getDescription());
                }
            });
        }
    }

    @Override
    public void findM800UsersByLocation(double latitude, double longitude, final FindM800UsersCallback callback) {
        if (callback == null) {
            Log.w(TAG, "FindM800UsersCallback is null, return!");
            return;
        }

        M800PacketError error;
        ElvavoConnectMassMarket connect = getConnect();
        if (connect != null) {
            int result = connect.findUserByLocation(latitude, longitude, 100.0F, new FindM800UsersByLocationResponseHandler(callback));
            if (result == ElvavoError.NO_ERROR.code()) {
                error = M800PacketError.NO_ERROR;
            } else {
                error = M800PacketErrorUtil.getM800PacketError(result);
            }

        } else {
            error = M800PacketError.NETWORK_NOT_AVAILABLE;
        }

        if (error != M800PacketError.NO_ERROR) {
            final M800PacketError finalError = error;
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.error(finalError, finalError.getDescription());
                }
            });
        }
    }

    @Override
    public void findM800UsersByRecommendation(final FindM800UsersCallback callback, boolean refresh) {
        if (callback == null) {
            Log.w(TAG, "FindM800UsersCallback is null, return!");
            return;
        }

        if (refresh) {
            M800PacketError error;
            ElvavoConnectMassMarket connect = getConnect();
            if (connect != null) {
                int result = connect.getRecommendedUsers(new FindM800UsersByRecommendationResponseHandler(callback));
                if (result == ElvavoError.NO_ERROR.code()) {
                    error = M800PacketError.NO_ERROR;
                } else {
                    error = M800PacketErrorUtil.getM800PacketError(result);
                }

            } else {
                error = M800PacketError.NETWORK_NOT_AVAILABLE;
            }

            if (error != M800PacketError.NO_ERROR) {
                final M800PacketError finalError = error;
                ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.error(finalError, finalError.getDescription());
                    }
                });
            }
        } else {
            // Read on the calling thread before posting, so the main-thread Runnable only delivers
            // a list that is already built.
            final List<IM800UserProfile> profiles = getRecommendedProfiles();
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.complete(profiles);
                }
            });
        }
    }

    /**
     * Reads the recommendation table ordered by sequence ascending and wraps each row as a
     * profile. Returns an empty list, never null, when the cursor is null, already closed or has
     * no rows.
     */
    private List<IM800UserProfile> getRecommendedProfiles() {
        List<IM800UserProfile> result = new ArrayList<>();

        Cursor cursor = ElvavoCursorFactory.queryRecommendationFriends(null, null, "sequence ASC", null);
        // A closed cursor is skipped entirely, including the close call.
        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                URI mfsUri = ManagedObjectFactory.UserProfile.getMfsUri();

                do {
                    DBSuggestedProfile suggestedUserProfile = ManagedObjectFactory.newSuggestedProfile();
                    suggestedUserProfile.fromCurrentCursor(cursor);

                    M800UserProfileImpl profile = new M800UserProfileImpl(suggestedUserProfile, mfsUri);
                    result.add(profile);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return result;
    }

    @Override
    public void removeM800UserFromRecommendation(final String jid, final RemoveRecommendationCallback callback) {
        M800PacketError error;

        if (TextUtils.isEmpty(jid)) {
            error = M800PacketError.INVALID_PARAMETER;

        } else {
            String username = ElvavoStringUtils.parseName(jid);
            String carrier = ElvavoStringUtils.parseServer(jid);
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(carrier)) {
                error = M800PacketError.INVALID_PARAMETER;

            } else {
                ElvavoConnectMassMarket connect = getConnect();
                if (connect != null) {
                    int result = connect.removeRecommendedUser(username, carrier, new RemoveRecommendationResponseHandler(callback, jid));
                    if (result == ElvavoError.NO_ERROR.code()) {
                        error = M800PacketError.NO_ERROR;
                    } else {
                        error = M800PacketErrorUtil.getM800PacketError(result);
                    }
                } else {
                    error = M800PacketError.NETWORK_NOT_AVAILABLE;
                }
            }
        }

        if (error != M800PacketError.NO_ERROR && callback != null) {
            final M800PacketError finalError = error;
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.error(jid, finalError, finalError.getDescription());
                }
            });
        }
    }

    @Override
    public boolean isM800UserBlocked(String JID) {
        if (TextUtils.isEmpty(JID)) {
            throw new IllegalArgumentException("Invalid JID!");
        }

        return ManagedObjectFactory.BlockedUser.isBlocked(JID);
    }

    /**
     * Captures the jid and presence and delivers them to every queued listener in one main-thread
     * Runnable.
     */
    private void notifyPresenceChanged(final String jid, final UserPresence presence) {
        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (UserPresenceListener listener : presenceListeners) {
                    listener.onPresenceChanged(jid, presence);
                }
            }
        });
    }

    @Override
    public void addUserPresenceListener(UserPresenceListener userPresenceListener) {
        if (userPresenceListener == null) {
            throw new NullPointerException("UserPresenceListener is null!");
        }
        presenceListeners.add(userPresenceListener);
    }

    @Override
    public void removeUserPresenceListener(UserPresenceListener userPresenceListener) {
        if (userPresenceListener == null) {
            throw new NullPointerException("UserPresenceListener is null!");
        }
        presenceListeners.remove(userPresenceListener);
    }

    @Override
    public void clearUserPresenceListener() {
        presenceListeners.clear();
    }

    @Override
    public void onPresenceChanged(ElvavoPresence presence) {
        String jid = ElvavoStringUtils.parseBareAddress(presence.getFrom());
        ElvavoPresence.Type type = presence.getType();
        switch (type) {
            case available:
                notifyPresenceChanged(jid, UserPresence.Online);
                break;

            case unavailable:
                notifyPresenceChanged(jid, UserPresence.Offline);
                break;

            case error:
                notifyPresenceChanged(jid, UserPresence.Hidden);
                break;
        }
    }

    @Override
    public void startSyncNativeAddressBook(final boolean fullSync) {
        ElvavoServiceExecutor.submitToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                ElvavoConnectMassMarket connect = getConnect();
                if (connect == null) {
                    ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            for (Listener listener : contactChangeListeners) {
                                listener.onContactSyncError(Error.NoConnection);
                            }
                        }
                    });

                } else {
                    // syncAddressBook returns its result directly, so this call blocks the
                    // background thread until the sync finishes.
                    final ContactSyncTask.ContactSyncResult result = connect.syncAddressBook(fullSync);
                    if (result != ContactSyncTask.ContactSyncResult.Success) {
                        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                for (Listener listener : contactChangeListeners) {
                                    listener.onContactSyncError(toContactSyncError(result));
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Maps each named failure to the listener Error of the same meaning; null and every other
     * value, including Success, map to Unknown.
     */
    private Error toContactSyncError(ContactSyncTask.ContactSyncResult result) {
        Error error;

        if (result == null) {
            error = Error.Unknown;

        } else {
            switch (result) {
                case Error_NoConnection:
                    error = Error.NoConnection;
                    break;

                case Error_NoResponse:
                    error = Error.NoResponse;
                    break;

                case Error_InvalidRequest:
                    error = Error.InvalidRequest;
                    break;

                case Error_RequestTooFrequent:
                    error = Error.RequestTooFrequent;
                    break;

                case Error_OtherTaskRunning:
                    error = Error.OtherTaskRunning;
                    break;

                default:
                    error = Error.Unknown;
                    break;
            }
        }

        return error;
    }

    @Override
    public boolean isNativeAddressBookSyncInProgress() {
        ElvavoConnectMassMarket connect = getConnect();
        return connect != null && connect.isSyncingContact();
    }

    @Override
    public void addContactChangeListener(@NonNull Listener listener) {
        contactChangeListeners.add(listener);
    }

    @Override
    public void removeContactChangeListener(@NonNull Listener listener) {
        contactChangeListeners.remove(listener);
    }

    @Override
    public void clearContactChangeListeners() {
        contactChangeListeners.clear();
    }

    @Override
    public void setMinimumContactSyncTimeInterval(long interval) {
        if (interval < 0) {
            throw new IllegalArgumentException("Contact sync interval cannot be negative!");
        }

        minContactSyncInterval.set(interval);
        ElvavoConnectMassMarket connect = getConnect();
        if (connect != null) {
            connect.setMinContactSyncInterval(interval);
        }
    }

    @Override
    public void queryM800ContactRoster() {
        ElvavoRoster roster = getRoster();
        if (roster != null) {
            roster.queryRoster();
        }
    }

    @Override
    @NonNull
    public List<IM800Contact> getM800Contacts() {
        List<IM800Contact> elvavoContacts = new ArrayList<>();
        Cursor cursor = ElvavoCursorFactory.queryElvavoContact(null, null, null, null, "elvavoPinYinName ASC", null);
        if (cursor != null) {
            URI mfsUri = ManagedObjectFactory.UserProfile.getMfsUri();

            if (cursor.moveToFirst()) {
                do {
                    DBElvavoUserView userView = ManagedObjectFactory.newElvavoUserView();
                    userView.fromCurrentCursor(cursor);

                    M800ContactImpl contact = new M800ContactImpl(userView, mfsUri);
                    elvavoContacts.add(contact);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return elvavoContacts;
    }

    @Override
    @NonNull
    public List<IM800NativeContact> getM800NativeContacts() {
        List<IM800NativeContact> nativeContacts = new ArrayList<>();
        Cursor cursor = ElvavoCursorFactory.queryNativeContact("pinYinName ASC ", null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    DBNativeContact dbNativeContact = ManagedObjectFactory.newNativeContact();
                    dbNativeContact.fromCurrentCursor(cursor);

                    IM800NativeContact contact = new M800NativeContactImpl(dbNativeContact);
                    nativeContacts.add(contact);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return nativeContacts;
    }

    @Override
    public IM800NativeContact findM800NativeContactsByJID(String jid) {
        M800NativeContactImpl result = null;
        if (!TextUtils.isEmpty(jid)) {
            // "0" is bound as the second argument, so rows whose contactId is 0 are excluded from
            // the first query.
            String[] whereArgs = new String[]{jid, "0"};
            Cursor userViewCursor = CursorFactory.query(ElvavoTable.ElvavoUserView, null, "jid=? AND contactId!=?", whereArgs, null, null, null, null);

            if (userViewCursor != null) {
                if (userViewCursor.moveToFirst()) {
                    DBElvavoUserView userView = ManagedObjectFactory.newElvavoUserView();
                    userView.fromCurrentCursor(userViewCursor);

                    Cursor nativeContactCursor = ElvavoCursorFactory.queryNativeContact(null, null, "contactId=?", new String[]{String.valueOf(userView.getContactId())});
                    if (nativeContactCursor != null) {
                        if (nativeContactCursor.moveToFirst()) {
                            DBNativeContact nativeContact = ManagedObjectFactory.newNativeContact();
                            nativeContact.fromCurrentCursor(nativeContactCursor);

                            result = new M800NativeContactImpl(nativeContact);
                        }

                        nativeContactCursor.close();
                    }
                }

                userViewCursor.close();
            }
        }

        return result;
    }

    @Override
    public IM800NativeContact findM800NativeContactByID(String contactId) {
        M800NativeContactImpl result = null;
        if (!TextUtils.isEmpty(contactId)) {
            String[] whereArgs = new String[]{contactId};
            Cursor cursor = ElvavoCursorFactory.queryNativeContact(null, null, "contactId=?", whereArgs);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    DBNativeContact nativeContact = ManagedObjectFactory.newNativeContact();
                    nativeContact.fromCurrentCursor(cursor);

                    result = new M800NativeContactImpl(nativeContact);
                }

                cursor.close();
            }
        }

        return result;
    }

    @Override
    public M800PacketError requestAddM800Contact(@NonNull M800AddContactRequest request) {
        if (TextUtils.isEmpty(request.getJID())
                || TextUtils.equals(request.getJID(), ElvavoDatabase.User.getUserJid())
                || request.getDirection() != M800AddContactRequest.Direction.Outgoing) {
            throw new IllegalArgumentException("Invalid add-contact request!");
        }

        M800PacketError error;
        ElvavoConnectMassMarket connect = getConnect();

        if (connect == null) {
            error = M800PacketError.NOT_CONNECTED_SERVER;
        } else {
            int errorCode = connect.addElvavoFriend(request.getJID(), request.getReason());
            if (errorCode == ElvavoError.NO_ERROR.code()) {
                error = M800PacketError.NO_ERROR;
            } else if (errorCode == ElvavoError.BAD_REQUEST.code()) {
                error = M800PacketError.BAD_REQUEST;
            } else {
                error = M800PacketError.NOT_CONNECTED_SERVER;
            }
        }

        return error;
    }

    @Override
    public M800PacketError acceptM800AddContactRequest(String jidString) {
        if (TextUtils.isEmpty(jidString)) {
            throw new IllegalArgumentException("Empty JID!");
        }

        M800PacketError error;

        DBAddFriendRequest addRequest = ManagedObjectFactory.AddFriendRequest.query(jidString, ElvavoRoster.AddFriendRequestDirection.Incoming, new ManagedObjectContext());
        if (addRequest == null) {
            error = M800PacketError.BAD_REQUEST;
        } else {
            ElvavoConnectMassMarket connect = getConnect();
            if (connect == null) {
                error = M800PacketError.NOT_CONNECTED_SERVER;
            } else {
                int result = connect.acceptAddFriendRequest(jidString);
                if (result == ElvavoError.NO_ERROR.code()) {
                    error = M800PacketError.NO_ERROR;
                } else {
                    error = M800PacketError.NOT_CONNECTED_SERVER;
                }
            }
        }

        return error;
    }

    @Override
    public M800PacketError cancelM800AddContactRequest(String jidString) {
        if (TextUtils.isEmpty(jidString)) {
            throw new IllegalArgumentException("Empty JID!");
        }

        M800PacketError error;

        DBAddFriendRequest addRequest = ManagedObjectFactory.AddFriendRequest.query(jidString, ElvavoRoster.AddFriendRequestDirection.Outgoing, new ManagedObjectContext());
        if (addRequest == null) {
            error = M800PacketError.BAD_REQUEST;
        } else {
            ElvavoConnectMassMarket connect = getConnect();
            if (connect == null) {
                error = M800PacketError.NOT_CONNECTED_SERVER;
            } else {
                int result = connect.cancelAddFriendRequest(jidString);
                if (result == ElvavoError.NO_ERROR.code()) {
                    error = M800PacketError.NO_ERROR;
                } else {
                    error = M800PacketError.NOT_CONNECTED_SERVER;
                }
            }
        }

        return error;
    }

    @Override
    public M800PacketError declineM800AddContactRequest(String jidString) {
        if (TextUtils.isEmpty(jidString)) {
            throw new IllegalArgumentException("Empty JID!");
        }

        M800PacketError error;

        DBAddFriendRequest addRequest = ManagedObjectFactory.AddFriendRequest.query(jidString, ElvavoRoster.AddFriendRequestDirection.Incoming, new ManagedObjectContext());
        if (addRequest == null) {
            error = M800PacketError.BAD_REQUEST;
        } else {
            ElvavoConnectMassMarket connect = getConnect();
            if (connect == null) {
                error = M800PacketError.NOT_CONNECTED_SERVER;
            } else {
                int result = connect.declineAddFriendRequest(jidString);
                if (result == ElvavoError.NO_ERROR.code()) {
                    error = M800PacketError.NO_ERROR;
                } else {
                    error = M800PacketError.NOT_CONNECTED_SERVER;
                }
            }
        }

        return error;
    }

    @Override
    @NonNull
    public List<M800AddContactRequest> getM800AddContactRequests(M800AddContactRequest.Direction direction) {
        ElvavoRoster.AddFriendRequestDirection rosterDirection = toRosterRequestDirection(direction);
        List<M800AddContactRequest> result = new ArrayList<>();
        for (com.elvavo.database.DBAddFriendRequest dbRequest : ManagedObjectFactory.AddFriendRequest.query(rosterDirection, new ManagedObjectContext())) {
            result.add(new M800AddContactRequest(dbRequest.getJid(), dbRequest.getNote(), toContactRequestDirection(dbRequest.getDirection()), dbRequest.getCreationDate()));
        }

        return result;
    }

    @Override
    public M800AddContactRequest getAddContactRequest(String jidString, M800AddContactRequest.Direction direction) {
        if (TextUtils.isEmpty(jidString)) {
            throw new IllegalArgumentException("Empty JID!");
        }

        ElvavoRoster.AddFriendRequestDirection rosterDirection = toRosterRequestDirection(direction);
        if (rosterDirection == null) {
            throw new IllegalArgumentException("Invalid direction!");
        }

        DBAddFriendRequest dbRequest = ManagedObjectFactory.AddFriendRequest.query(jidString, rosterDirection, new ManagedObjectContext());
        return dbRequest != null ? new M800AddContactRequest(dbRequest.getJid(), dbRequest.getNote(), toContactRequestDirection(dbRequest.getDirection()), dbRequest.getCreationDate()) : null;
    }

    @Override
    public int getAddContactRequestsCount(M800AddContactRequest.Direction direction) {
        return ManagedObjectFactory.AddFriendRequest.getRequestsCount(toRosterRequestDirection(direction));
    }

    /**
     * Returns null for any value that is neither Incoming nor Outgoing, including null.
     */
    private M800AddContactRequest.Direction toContactRequestDirection(ElvavoRoster.AddFriendRequestDirection rosterDirection) {
        M800AddContactRequest.Direction result = null;
        if (rosterDirection == ElvavoRoster.AddFriendRequestDirection.Incoming) {
            result = M800AddContactRequest.Direction.Incoming;
        } else if (rosterDirection == ElvavoRoster.AddFriendRequestDirection.Outgoing) {
            result = M800AddContactRequest.Direction.Outgoing;
        }

        return result;
    }

    /**
     * Returns null for any value that is neither Incoming nor Outgoing; getAddContactRequest
     * relies on this null to reject the direction.
     */
    private ElvavoRoster.AddFriendRequestDirection toRosterRequestDirection(M800AddContactRequest.Direction contactDirection) {
        ElvavoRoster.AddFriendRequestDirection result = null;
        if (contactDirection == M800AddContactRequest.Direction.Incoming) {
            result = ElvavoRoster.AddFriendRequestDirection.Incoming;
        } else if (contactDirection == M800AddContactRequest.Direction.Outgoing) {
            result = ElvavoRoster.AddFriendRequestDirection.Outgoing;
        }

        return result;
    }

    @Override
    public void setNativeAddressBookLoader(@NonNull M800NativeAddressBookLoader loader) {
        nativeAddressBookLoader = loader;
        ElvavoConnectMassMarket connect = getConnect();
        if (connect != null) {
            connect.setNativeAddressBookLoader(nativeAddressBookLoader);
        }
    }

    @Override
    public void onQueryRosterStart(ElvavoRosterSource source) {
        Log.i(TAG, "onQueryRosterStart, source = " + source);
        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : contactChangeListeners) {
                    listener.onQueryRosterStart();
                }
            }
        });
    }

    @Override
    public void onQueryRosterCompleted(ElvavoRosterSource source, final String newVersion, final String oldVersion) {
        Log.d(TAG, "onQueryRosterCompleted, source = " + source + ", newVersion = " + newVersion + " oldVersion = " + oldVersion);
        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : contactChangeListeners) {
                    listener.onContactSyncCompleted(!TextUtils.equals(newVersion, oldVersion));
                }
            }
        });
    }

    @Override
    public void onQueryRosterFailed(ElvavoRosterSource source, final int errorCode) {
        Log.d(TAG, "onQueryRosterFailed, source = " + source + ", code = " + errorCode);
        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : contactChangeListeners) {
                    if (errorCode == ElvavoError.NOT_CONNECTED_SERVER.code()) {
                        listener.onContactSyncError(Error.NoConnection);
                    } else {
                        listener.onContactSyncError(Error.QueryRosterFailed);
                    }
                }
            }
        });
    }

    @Override
    public void onAddFriendRequestCompleted(final String jid, ElvavoRoster.AddFriendRequestDirection rosterDirection, final boolean isAccepted) {
        Log.d(TAG, "onAddFriendRequestCompleted, jid = " + jid + ", direction = " + rosterDirection + " isAccepted = " + isAccepted);
        final M800AddContactRequest.Direction direction = toContactRequestDirection(rosterDirection);
        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : contactChangeListeners) {
                    listener.onAddContactRequestComplete(jid, direction, isAccepted);
                }
            }
        });
    }

    /**
     * Synchronized with setElvavoConnect, so callers see the latest attached connection or null.
     */
    private synchronized ElvavoConnectMassMarket getConnect() {
        return connect;
    }

    /**
     * Synchronized like getConnect; queryM800ContactRoster is its only caller.
     */
    private synchronized ElvavoRoster getRoster() {
        return roster;
    }

    /**
     * Starts an incremental sync when the contacts provider changes, but only for changes it did
     * not cause itself and only while a user jid is stored.
     */
    private class ContactContentObserver extends ContentObserver {
        private ContactContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.i(TAG, "ContactContentObserver.onChange, selfChange = " + selfChange);
            if (!selfChange && !TextUtils.isEmpty(ElvavoDatabase.User.getUserJid())) {
                startSyncNativeAddressBook(false);
            }
        }
    }

    /**
     * Serves both phone and pin searches; the phoneNumber field holds whichever search value was
     * sent. A new instance is made for each request.
     */
    private class FindSingleUserResponseHandler implements ElvavoIQCallback {
        private String phoneNumber;
        private FindSingleM800UserCallback callback;

        private FindSingleUserResponseHandler(String phoneNumber, FindSingleM800UserCallback callback) {
            this.phoneNumber = phoneNumber;
            this.callback = callback;
        }

        /**
         * The search value is the pin or the normalized phone number, so callbacks receive exactly
         * what was sent to the server. isElvavo comes from the server's isFriend flag, and the JID
         * is rebuilt as username@carrier.
         */
        @Override
        public void complete(String packetId, final ElvavoIQ response) {
            // Assumes the reply is an ElvavoResponse holding a single-user result; when attributes
            // are null the profile stays empty but is still delivered.
            MUSSFindSingleUserResponse singleUserResponse = ((ElvavoResponse) response).getElvavoResponse(MUSSFindSingleUserResponse.class);
            UserDetails userDetails = singleUserResponse.getResult();
            Collection<MUMSAttribute> attributes = userDetails.getAttributes();
            UserProfile userProfile = new UserProfile();
            if (attributes != null) {
                userProfile.fromAttributes(attributes);
            }

            URI mfsUri = ManagedObjectFactory.UserProfile.getMfsUri();
            final boolean isElvavo = userDetails.isFriend();
            String jid = userDetails.getUsername() + "@" + userDetails.getCarrierName();
            final IM800UserProfile profile = new M800UserProfileImpl(jid, userProfile, mfsUri);
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.complete(phoneNumber, profile, isElvavo);
                    }
                }
            });
        }

        @Override
        public void error(final ElvavoIQ response) {
            if (callback != null) {
                ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.error(phoneNumber, M800PacketErrorUtil.getM800PacketError(response), M800PacketErrorUtil.getM800PacketErrorMessage(response));
                    }
                });
            }
        }
    }

    /**
     * Holds the jid so success and error callbacks echo the jid the caller passed, not the split
     * name and server.
     */
    private class ReportResponseHandler implements ElvavoIQCallback {
        private ReportM800UserCallback callback;
        private String jid;

        private ReportResponseHandler(ReportM800UserCallback callback, String jid) {
            this.callback = callback;
            this.jid = jid;
        }

        @Override
        public void complete(String packetId, ElvavoIQ response) {
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.success(jid);
                    }
                }
            });
        }

        @Override
        public void error(final ElvavoIQ response) {
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.error(jid, M800PacketErrorUtil.getM800PacketError(response), M800PacketErrorUtil.getM800PacketErrorMessage(response));
                    }
                }
            });
        }
    }

    /**
     * isBlock is echoed back, so one callback can tell a finished block from a finished unblock.
     */
    private class BlockResponseHandler implements ElvavoIQCallback {
        private BlockM800UserCallback callback;
        private String jid;
        private boolean isBlock;

        private BlockResponseHandler(BlockM800UserCallback callback, String jid, boolean isBlock) {
            this.callback = callback;
            this.jid = jid;
            this.isBlock = isBlock;
        }

        @Override
        public void complete(String packetId, final ElvavoIQ response) {
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.success(jid, isBlock);
                    }
                }
            });
        }

        @Override
        public void error(final ElvavoIQ response) {
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.error(jid, M800PacketErrorUtil.getM800PacketError(response), M800PacketErrorUtil.getM800PacketErrorMessage(response));
                    }
                }
            });
        }
    }

    /**
     * The callback is non-null because findM800UsersByLocation returns early otherwise, so these
     * methods do not check it.
     */
    private class FindM800UsersByLocationResponseHandler implements ElvavoIQCallback {
        private FindM800UsersCallback callback;

        private FindM800UsersByLocationResponseHandler(FindM800UsersCallback callback) {
            this.callback = callback;
        }

        /**
         * A response that is not a ElvavoResponse, or that has no location payload, is reported as
         * UNDEFINED. Each profile carries the distance the server returned.
         */
        @Override
        public void complete(String packetId, ElvavoIQ response) {
            if (response instanceof ElvavoResponse) {
                MUSSFindUsersByLocationResponse userResponse = ((ElvavoResponse) response).getElvavoResponse(MUSSFindUsersByLocationResponse.class);
                if (userResponse != null) {
                    List<UserDetailsWithLocation> recommendations = userResponse.getRecommendations();

                    final List<IM800UserProfile> profiles = new ArrayList<>();
                    URI mfsUri = ManagedObjectFactory.UserProfile.getMfsUri();

                    // Each entry becomes a profile with a jid rebuilt as username@carrier and the
                    // distance from the reply.
                    for (UserDetailsWithLocation details : recommendations) {
                        UserProfile userProfile = new UserProfile();
                        userProfile.fromAttributes(details.getAttributes());

                        String jid = details.getUsername() + "@" + details.getCarrierName();
                        M800UserProfileImpl profile = new M800UserProfileImpl(jid, userProfile, mfsUri, details.getDistance());
                        profiles.add(profile);
                    }

                    ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.complete(profiles);
                        }
                    });
                    // Returning here keeps the fallback UNDEFINED error below from firing after a
                    // successful completion.
                    return;
                }
            }

            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.error(M800PacketError.UNDEFINED, M800PacketError.UNDEFINED.getDescription());
                }
            });
        }

        @Override
        public void error(final ElvavoIQ response) {
            // Maps the error reply to a packet error and message for the caller.
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.error(M800PacketErrorUtil.getM800PacketError(response), M800PacketErrorUtil.getM800PacketErrorMessage(response));
                }
            });
        }
    }

    /**
     * Like ReportResponseHandler: both outcomes echo the original jid and are dropped if the
     * callback is null.
     */
    private class RemoveRecommendationResponseHandler implements ElvavoIQCallback {
        private RemoveRecommendationCallback callback;
        private String jid;

        private RemoveRecommendationResponseHandler(RemoveRecommendationCallback callback, String jid) {
            this.callback = callback;
            this.jid = jid;
        }

        @Override
        public void complete(String packetId, ElvavoIQ response) {
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.success(jid);
                    }
                }
            });
        }

        @Override
        public void error(final ElvavoIQ response) {
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.error(jid, M800PacketErrorUtil.getM800PacketError(response), M800PacketErrorUtil.getM800PacketErrorMessage(response));
                    }
                }
            });
        }
    }

    /**
     * The profile and isElvavo fields hold the result of a single response, so each request needs
     * its own handler instance.
     */
    private class FindM800UserByJIDResponseHandler implements ElvavoIQCallback {
        private IM800UserProfile userProfile = null;
        private boolean isElvavo = false;
        private String jid;
        private FindM800UserByJIDCallback callback;

        private FindM800UserByJIDResponseHandler(String jid, FindM800UserByJIDCallback callback) {
            this.jid = jid;
            this.callback = callback;
        }

        /**
         * The first query response whose username@carrier equals the requested JID is kept; the
         * comparison is exact and case-sensitive. With no match, complete is still called, with a
         * null profile and isElvavo false.
         */
        @Override
        public void complete(String packetId, ElvavoIQ response) {
            // Any exception from casting or parsing the reply leaves this null, and the flow
            // continues as a reply with no matching profile.
            MUMSGetUserProfileResponse userProfileResponse = null;
            try {
                userProfileResponse = ((ElvavoResponse) response).getElvavoResponse(MUMSGetUserProfileResponse.class);
            } catch (Exception e) {
                // An unreadable response is treated as no profile found
            }

            if (userProfileResponse != null && userProfileResponse.getQueryResponses() != null) {
                for (MUMSProfileQueryResponse queryResponse : userProfileResponse.getQueryResponses()) {
                    UserProfile userProfile = new UserProfile();
                    userProfile.fromAttributes(queryResponse.getAttributes());

                    String jid = queryResponse.getUsername() + "@" + queryResponse.getCarrierName();
                    if (jid.equals(this.jid)) {
                        URI mfsUri = ManagedObjectFactory.UserProfile.getMfsUri();
                        this.userProfile = new M800UserProfileImpl(jid, userProfile, mfsUri);
                        break;
                    }
                }
            }

            // isElvavo is computed only for a matched profile, from the requested jid by
            // M800ContactUtils, not from the reply.
            if (this.userProfile != null) {
                this.isElvavo = M800ContactUtils.isElvavoUser(jid);
            }

            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.complete(jid, userProfile, isElvavo);
                    }
                }
            });
        }

        @Override
        public void error(final ElvavoIQ response) {
            if (callback != null) {
                ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.error(jid, M800PacketErrorUtil.getM800PacketError(response), M800PacketErrorUtil.getM800PacketErrorMessage(response));
                    }
                });
            }
        }
    }

    /**
     * Ignores the reply body: on success it rereads the local recommendation table, on the
     * callback's thread, and delivers that list.
     */
    private class FindM800UsersByRecommendationResponseHandler implements ElvavoIQCallback {
        private FindM800UsersCallback callback;
        private List<IM800UserProfile> profiles;

        private FindM800UsersByRecommendationResponseHandler(FindM800UsersCallback callback) {
            this.callback = callback;
        }

        @Override
        public void complete(String packetId, ElvavoIQ response) {
            profiles = getRecommendedProfiles();
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.complete(profiles);
                }
            });
        }

        @Override
        public void error(final ElvavoIQ response) {
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.error(M800PacketErrorUtil.getM800PacketError(response), M800PacketErrorUtil.getM800PacketErrorMessage(response));
                }
            });
        }
    }

    @Override
    public void onManagedObjectChanged(ManagedObject managedObject) {
        if (managedObject instanceof DBBlockedUser) {
            notifyBlockedUserChanged((DBBlockedUser) managedObject);

        } else if (managedObject instanceof DBAddFriendRequest) {
            if (managedObject.isValueChanged(JID_FIELD)) {
                notifyNewAddContactRequest((DBAddFriendRequest) managedObject);
            }
        } else if (managedObject instanceof DBUserProfile) {
            notifyUserProfileChanged((DBUserProfile) managedObject);
        }
    }

    /**
     * The request is converted before posting, so the main-thread Runnable touches only the copied
     * values and not the database object.
     */
    private void notifyNewAddContactRequest(@NonNull final DBAddFriendRequest request) {
        final M800AddContactRequest addRequest = new M800AddContactRequest(request.getJid(), request.getNote(), toContactRequestDirection(request.getDirection()), request.getCreationDate());
        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : contactChangeListeners) {
                    listener.onNewAddContactRequest(addRequest);
                }
            }
        });
    }

    /**
     * Recovers the jid, reads the current block state from the user-profile data, then on the main
     * thread tells contact listeners the contacts changed before posting the block-status change.
     */
    private void notifyBlockedUserChanged(@NonNull DBBlockedUser blockedUser) {
        String jid = blockedUser.getJid();

        // A deleted record keeps its JID only among the original values
        if (jid == null) {
            for (Map.Entry<String, Object> entry : blockedUser.getReadOnlyOriginalValues()) {
                // Only the jid entry replaces the value; every other entry leaves it as it was, so
                // jid stays null if no such entry exists.
                jid = entry.getKey().equals(JID_FIELD) ? (String) entry.getValue() : jid;
            }
        }

        final boolean blocked = ManagedObjectFactory.UserProfile.isBlocked(jid);
        final String blockedJid = jid;
        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : contactChangeListeners) {
                    listener.onContactSyncCompleted(true);
                }
                notifyBlockStatusChanged(blockedJid, blocked);
            }
        });
    }

    /**
     * Skips records with an empty jid, and skips building a profile when no listener is
     * registered.
     */
    private void notifyUserProfileChanged(@NonNull DBUserProfile userProfile) {
        Log.d(TAG, "User profile updated");
        if (!TextUtils.isEmpty(userProfile.getJid()) && userProfileListeners.size() > 0) {
            final IM800UserProfile profile = new M800UserProfileImpl(userProfile, ManagedObjectFactory.UserProfile.getMfsUri());
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (UserProfileListener listener : userProfileListeners) {
                        listener.onUserProfileChanged(profile);
                    }
                }
            });
        }
    }

    @Override
    public void addUserProfileListener(UserProfileListener listener) {
        if (listener != null && !userProfileListeners.contains(listener)) {
            userProfileListeners.add(listener);
        }
    }

    @Override
    public void removeUserProfileListener(UserProfileListener listener) {
        // Null is ignored; removing an unknown listener does nothing.
        if (listener != null) {
            userProfileListeners.remove(listener);
        }
    }

    @Override
    public void clearUserProfileListeners() {
        userProfileListeners.clear();
    }
}
