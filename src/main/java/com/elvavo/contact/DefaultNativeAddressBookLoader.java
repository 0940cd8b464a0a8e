/*
 * Reads email and phone rows from the Android contacts provider and folds them into one
 * NativeAddressBookContact per contact id, for the M800 SDK loader interface. queryNativeContacts
 * queries the Data table for the two MIME types, sorted by contact id.
 * getNativeAddressBookContacts walks the cursor, normalises phone numbers and skips the signed-in
 * user's own number. It then discards contacts left with no phone. The user's number and calling
 * code passed to the constructor are the only state, and both are read for every phone row.
 */
package com.elvavo.contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.m800.sdk.user.contact.M800NativeAddressBookLoader;
import com.m800.sdk.user.contact.NativeAddressBookContact;
import com.elvavo.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DefaultNativeAddressBookLoader implements M800NativeAddressBookLoader {

    private static final String TAG = DefaultNativeAddressBookLoader.class.getSimpleName();
    private static final int MAX_INITIAL_CAPACITY = 1000;

    /**
     * Compared against each normalised phone number; a match, either as is or after prefixing "+"
     * and the calling code, keeps that number out of the result.
     */
    private String currentUserPhoneNumber;
    private String currentUserCallCode;

    public DefaultNativeAddressBookLoader(String currentUserPhoneNumber, String currentUserCallCode) {
        this.currentUserPhoneNumber = currentUserPhoneNumber;
        this.currentUserCallCode = currentUserCallCode;
    }

    @Override
    public Collection<NativeAddressBookContact> getNativeAddressBookContacts(@NonNull Context context) {
        Log.d(TAG, "<getAddressBookContacts> start...");

        Cursor cursor = queryNativeContacts(context);

        // A null or closed cursor means the query could not be served, so the caller gets an empty
        // list instead of an exception.
        if (cursor == null || cursor.isClosed()) {
            Log.e(TAG, "<getAddressBookContacts> Failed to query native contact");
            return Collections.emptyList();
        }

        // No rows: the cursor is closed here because the try/finally below is not reached on this
        // path.
        if (!cursor.moveToFirst()) {
            Log.d(TAG, "<getAddressBookContacts> Empty native contact");
            cursor.close();
            return Collections.emptyList();
        }

        // The map starts with room for at least 1000 entries, or one per row when there are more
        // rows: 250 rows gives 1000, 5000 rows gives 5000.
        int initialCapacity = Math.max(MAX_INITIAL_CAPACITY, cursor.getCount());
        Map<Long, NativeAddressBookContact> contactMap = new HashMap<>(initialCapacity);

        long contactId;
        String mimeType;
        String displayName;
        String data;
        int version;

        // Column indexes are looked up once, so the projection in queryNativeContacts has to list
        // each of these columns.
        int contactIdIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
        int mimeTypeIndex = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
        int displayNameIndex = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
        int dataIndex = cursor.getColumnIndex(ContactsContract.Data.DATA1);
        int versionIndex = cursor.getColumnIndex(ContactsContract.RawContacts.VERSION);

        try {
            while (!cursor.isAfterLast()) {
                contactId = cursor.getLong(contactIdIndex);
                mimeType = cursor.getString(mimeTypeIndex);
                displayName = cursor.getString(displayNameIndex);
                data = cursor.getString(dataIndex);
                version = cursor.getInt(versionIndex);

                // Each row is one email or phone, so a contact spans several rows. The first row
                // creates the entry with that row's display name, and each later row only
                // overwrites the version, so the last row's version wins.
                NativeAddressBookContact nativeAddressBookContact = contactMap.get(contactId);
                if (nativeAddressBookContact == null) {
                    nativeAddressBookContact = new NativeAddressBookContact(contactId, displayName);
                    nativeAddressBookContact.setVersion(version);
                    contactMap.put(contactId, nativeAddressBookContact);
                } else {
                    nativeAddressBookContact.setVersion(version);
                }

                switch (mimeType) {
                    case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                        nativeAddressBookContact.addEmail(data);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                        if (data == null) {
                            break;
                        }
                        // Keeps only '+' and digits: "+852 (1234) 5678" becomes "+85212345678".
                        String phone = data.replaceAll("[^+\\d]+", "");
                        // A number counts as the user's own when it equals the stored number or is
                        // its local form: with call code "852" and stored "+85212345678", the row
                        // "12345678" matches and is skipped.
                        if (phone.equals(currentUserPhoneNumber) ||
                                TextUtils.equals("+" + currentUserCallCode + phone, currentUserPhoneNumber)) {
                            Log.i(TAG, "<getAddressBookContacts> Found current user's phone number, id = " + contactId);
                        } else {
                            nativeAddressBookContact.addPhone(phone);
                        }

                        break;
                }

                cursor.moveToNext();
            }
        } finally {
            // Runs even if reading a row throws, so the provider cursor is released on every path
            // past moveToFirst.
            cursor.close();
        }

        // Contacts with only emails, or only the user's own number, end up with an empty phone set
        // and are removed, so every returned contact has at least one phone.
        Iterator<Map.Entry<Long, NativeAddressBookContact>> iterator = contactMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, NativeAddressBookContact> contactEntry = iterator.next();
            if (contactEntry.getValue().getPhoneSet().isEmpty()) {
                iterator.remove();
            }
        }

        Log.d(TAG, "<getAddressBookContacts> done");

        // Returns the map's values view rather than a separate list.
        return contactMap.values();
    }

    /**
     * May return null, which the caller treats as a failed query.
     */
    private Cursor queryNativeContacts(@NonNull Context context) {
        Uri contentUri = ContactsContract.Data.CONTENT_URI;

        String[] mimeTypes = new String[] {
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
        };

        String projection[] = new String[] {
                ContactsContract.Data._ID,
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.DATA1,
                ContactsContract.RawContacts.VERSION,
                ContactsContract.RawContacts.ACCOUNT_TYPE
        };

        // Emits one "MIMETYPE=?" term per entry of mimeTypes, joined by OR, so two types give
        // "(mimetype=? OR mimetype=?)". mimeTypes doubles as the argument array, so the
        // placeholder count matches its length.
        StringBuilder mimeSelection = new StringBuilder("(");
        mimeSelection.append(ContactsContract.Data.MIMETYPE);
        mimeSelection.append("=?");

        for (int i = 1; i < mimeTypes.length; ++i) {
            mimeSelection.append(" OR ").append(ContactsContract.Data.MIMETYPE).append("=?");
        }
        mimeSelection.append(")");

        String selection = mimeSelection.toString();
        Log.i(TAG, "Native contact query: " + selection);

        return context.getContentResolver().query(contentUri, projection,
                    selection,
                    mimeTypes,
                    ContactsContract.Data.CONTACT_ID); // sorted by CONTACT_ID for iteration
    }

}
