/*
 * Enumerates the database tables and derives each one's content URI, table name, path, MIME type
 * and integer code from the constant's name and position, so renaming or reordering constants
 * changes those values. Each constant also keeps its own set of listeners. ManagedObject.markSaved
 * checks hasManagedObjectListenerRegistered before queuing a change, and ManagedObjectBroadcaster
 * later calls notifyAllManagedObjectListener on its background thread. newObject hands row
 * creation to ManagedObjectFactory together with this table.
 */
package com.elvavo.database;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.elvavo.Log;
import com.elvavo.database.ManagedObjectContext.ManagedObjectListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nullable;

public enum ElvavoTable implements M800Table {
    Attribute,
    ChatMessage,
    ChatParticipant,
    ChatRoom,
    Country,
    ElvavoUser,
    NativeContact,
    Relationship,
    Setting,
    SocialContact,
    SocialContactView,
    SocialNetwork,
    SocialAlert,
    UserProfile,
    ElvavoUserView,
    ElvavoRateTable,
    MediaItem,
    BlockedUser,
    YouTubeHistory,
    YouKuHistory,
    iTunesHistory,
    SuggestedProfile,
    StoreTransaction,
    StoreTransactionCategory,
    StoreTransactionView,
    StoreItemPackage,
    StoreItemAsset,
    StorePackageAssetRelationship,
    StorePackageAssetView,
    SmsMessage,
    Call,
    CallHistory,
    CallView,
    ElvavoCallHistoryColumn,
    AdditionalIdentity,
    ShatelRateTable,
    ShatelChargingRate,
    ShatelChargingRateInfo,
    ShatelExchangeRate,
    ShatelExchangeRateInfo,
    ProcessingPurchaseTask,
    ChatParticipantView,
    ChatMessageView,
    ChatRoomView,
    AddFriendRequest,
    UserIdentity,
    CallItem;

    /**
     * Authority used in every content URI built by getContentUri.
     */
    private final static String packageName = "com.elvavo.database";
    private final static String TAG = ElvavoTable.class.getSimpleName();

    /**
     * One set per constant, shared by every object of that table; the copy-on-write set lets
     * listeners register or unregister while notification iterates, and ignores a listener added
     * twice.
     */
    private final Set<ManagedObjectListener> mListeners = new CopyOnWriteArraySet<>();

    @Override
    public Uri getContentUri() {
        return Uri.parse("content://" + packageName + "/" + getTableName());
    }

    @Override
    public Uri getContentUriForID(long id) {
        return ContentUris.withAppendedId(getContentUri(), id);
    }

    @Override
    public String getTableName() {
        return name();
    }

    @Override
    public String getPath() {
        return getTableName();
    }

    /** return ordinal*2 */
    public int getCode() {
        // Codes are always even: Attribute is 0, ChatMessage 2, ChatParticipant 4.
        return ordinal() * 2;
    }

    @Override
    public String getContentType() {
        // ChatRoom gives "vnd.android.cursor.dir/ChatRooms".
        return "vnd.android.cursor.dir/" + getPath() + "s";
    }

    public static ElvavoTable fromCode(int code) {
        // Integer division truncates, so odd code 3 maps to ChatMessage just like 2, and -1
        // truncates to 0 and returns Attribute; only codes whose quotient falls outside the
        // ordinals are logged and rejected with IllegalArgumentException.
        int ordinal = code / 2;
        if (ordinal >= 0 && ordinal < values().length) {
            return values()[ordinal];
        }

        Log.d(TAG, "THIS CODE IS NOT SUPPORT:" + code);
        throw new IllegalArgumentException("Unkown code:" + code);
    }

    @Override
    public boolean addManagedObjectListener(@NonNull ManagedObjectListener listener) {
        // Returns false when the listener is already registered.
        return mListeners.add(listener);
    }

    @Override
    public boolean removeManagedObjectListener(@NonNull ManagedObjectListener listener) {
        return mListeners.remove(listener);
    }

    @Override
    public void notifyAllManagedObjectListener(
            final @NonNull ManagedObject managedObject) {
        // Runs on the caller's thread; a listener that throws stops delivery to the listeners
        // after it.
        for (ManagedObjectListener listener : mListeners) {
            listener.onManagedObjectChanged(managedObject);
        }
    }

    @Override
    public boolean hasManagedObjectListenerRegistered() {
        return !mListeners.isEmpty();
    }

    @Override
    public ManagedObject newObject(@Nullable Cursor cursor, @Nullable Object cacheKey) {
        return ManagedObjectFactory.createManagedObject(this, cursor, cacheKey);
    }
}
