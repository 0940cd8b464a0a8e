// Stand-in for the phone's contacts provider (ContactsContract, authority com.android.contacts), which
// Robolectric lacks. Raw contacts and their data rows are kept in an in-memory SQLite database; a
// contact's display name comes from its StructuredName row, as on a phone. It answers the URIs the app
// reads: Data.CONTENT_URI and Phone.CONTENT_URI (query), RawContacts.CONTENT_URI and Data.CONTENT_URI
// (insert, as the Contacts app writes a new contact). Reading needs READ_CONTACTS, as on a phone.
// Device.install registers it.
package com.ellanix.tng.stub.device;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class AddressBook extends ContentProvider {

    private static final int DATA = 1;
    private static final int PHONES = 2;
    private static final int RAW_CONTACTS = 3;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URIS.addURI(ContactsContract.AUTHORITY, "data", DATA);
        URIS.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " version INTEGER NOT NULL DEFAULT 1, account_type TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL, data1 TEXT, data2 TEXT)");
        // One contact per raw contact; its lookup key is made as a phone makes a local contact's: "0r", its id, "-" and
        // its name in hex. CAST gives the computed columns the INTEGER affinity of the provider's, so a selection
        // argument "1" matches them.
        db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
                + " d.raw_contact_id AS contact_id, '0r' || d.raw_contact_id || '-' || hex(r.display_name) AS lookup,"
                + " r.display_name AS display_name,"
                + " d.mimetype AS mimetype, d.data1 AS data1, d.data2 AS data2, r.version AS version,"
                + " r.account_type AS account_type, CAST(1 AS INTEGER) AS in_visible_group, CAST(EXISTS (SELECT 1 FROM data p"
                + " WHERE p.raw_contact_id = r._id AND p.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS INTEGER) AS has_phone_number"
                + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: reading " + uri + " requires " + Manifest.permission.READ_CONTACTS);
        }
        int match = URIS.match(uri);
        if (match != DATA && match != PHONES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String where = selection == null ? "1" : "(" + selection + ")";
        String[] args = selectionArgs == null ? new String[0] : selectionArgs;
        if (match == PHONES) {
            where += " AND mimetype = ?";
            String[] withType = new String[args.length + 1];
            System.arraycopy(args, 0, withType, 0, args.length);
            withType[args.length] = Phone.CONTENT_ITEM_TYPE;
            args = withType;
        }
        Cursor cursor = db.query("view_data", projection, where, args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        switch (URIS.match(uri)) {
            case RAW_CONTACTS:
                ContentValues raw = new ContentValues();
                raw.put("account_type", values.getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE));
                id = db.insertOrThrow("raw_contacts", null, raw);
                break;
            case DATA:
                Long rawId = values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
                String mimeType = values.getAsString(ContactsContract.Data.MIMETYPE);
                ContentValues row = new ContentValues();
                row.put("raw_contact_id", rawId);
                row.put("mimetype", mimeType);
                row.put("data1", values.getAsString(ContactsContract.Data.DATA1));
                row.put("data2", values.getAsString(ContactsContract.Data.DATA2));
                id = db.insertOrThrow("data", null, row);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    db.execSQL("UPDATE raw_contacts SET display_name = ? WHERE _id = ?",
                            new Object[]{values.getAsString(StructuredName.DISPLAY_NAME), rawId});
                }
                db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE _id = ?", new Object[]{rawId});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app edits contacts through the Contacts app");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app deletes no contact");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
