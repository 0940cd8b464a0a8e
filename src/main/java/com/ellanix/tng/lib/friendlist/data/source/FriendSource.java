/*
 * Reads phone contacts from the Android contacts provider through the ContentResolver of the
 * context held by RefSingleton, and opens a bundled raw country list resource. getContactsFromDB
 * returns every matching phone row sorted by name. findAndroidContactFromDB builds one contact
 * from the first row for a lookup key. Each method opens and closes its own cursor, so no state
 * carries over between calls.
 */
package com.ellanix.tng.lib.friendlist.data.source;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.data.ellanix.tng.consumer.source.BaseSource;
import com.data.ellanix.tng.consumer.util.RefSingleton;
import com.domain.sinodynamic.tng.consumer.model.AndroidContact;
import com.ellanix.tng.lib.friendlist.R;
import com.ellanix.tng.lib.friendlist.domain.repository.FriendRepo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FriendSource extends BaseSource implements FriendRepo {

	@Override
	public List<AndroidContact> getContactsFromDB() {
		// Column indices are looked up once, on the first row, and reused for every later row;
		// until then they hold 0.
		boolean idIndicesSet = false;
		int _ID_INDEX = 0;
		int LOOKUP_KEY_INDEX = 0;
		int RAW_DISPLAY_NAME_INDEX = 0;
		int RAW_PHONE_NUMBER_INDEX = 0;

		ArrayList<AndroidContact> result = new ArrayList<>();

		ContentResolver contentResolver = RefSingleton.getInstance().getContext()
				.getContentResolver();
		// Phone rows come one per phone number, so a person with two numbers gives two contacts.
		// The selection keeps rows with a non-empty display name that are in a visible group and
		// have a phone number. Ordering by the upper-cased name ignores case, so "alice" sorts
		// before "Bob".
		Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				                                     new String[]{ContactsContract.Data._ID, ContactsContract
						                                                                             .Data.LOOKUP_KEY,
						                                                  ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds
						                                                                                                                          .Phone.NUMBER},
				                                     String.format("%s<>? AND %s=? AND %s=?", ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						                                     ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP,
						                                     ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER),
				                                     new String[]{"", "1", "1"},
				                                     "UPPER(" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + ") ASC");

		// A null cursor makes the method return null instead of a list, while a query that matches
		// no rows returns an empty list.
		if ( cursor == null ) {
			result = null;
		} else {
			try {
				while ( cursor.moveToNext() ) {
					if ( !idIndicesSet ) {
						// Set the column indices
						_ID_INDEX = cursor.getColumnIndex(ContactsContract.Data._ID);
						LOOKUP_KEY_INDEX = cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
						RAW_DISPLAY_NAME_INDEX = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
						RAW_PHONE_NUMBER_INDEX = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
						idIndicesSet = true;
					}

					// Get the column values
					String id = cursor.getString(_ID_INDEX);
					String lookupKey = cursor.getString(LOOKUP_KEY_INDEX);
					String rawDisplayName = cursor.getString(RAW_DISPLAY_NAME_INDEX);
					String rawPhoneNumber = cursor.getString(RAW_PHONE_NUMBER_INDEX);

					result.add(new AndroidContact().setData__ID(id).setRawDisplayName(rawDisplayName).setRawPhoneNumber(rawPhoneNumber)
							           .setLookupKey(lookupKey));
				}
			} finally {
				// Closing in finally releases the cursor even if reading a row throws.
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Queries the phone rows that carry the given lookup key and builds a contact from the first
	 * row only; returns null when the cursor is null or no row matches.
	 */
	@Override
	public AndroidContact findAndroidContactFromDB( String lookupKey ) {
		AndroidContact result = null;

		ContentResolver contentResolver = RefSingleton.getInstance().getContext()
				.getContentResolver();
		Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				                                     new String[]{
						                                                 ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						                                                 ContactsContract.CommonDataKinds.Phone.NUMBER,
						                                                 ContactsContract.Data._ID},
				                                     String.format("%s=?", ContactsContract.Data.LOOKUP_KEY),
				                                     new String[]{lookupKey},
				                                     null);
		if ( cursor != null ) {
			try {

				if ( cursor.moveToFirst() ) {
				int RAW_DISPLAY_NAME_INDEX = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
				int RAW_PHONE_NUMBER_INDEX = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

				// Get the column values
				String rawDisplayName = cursor.getString(RAW_DISPLAY_NAME_INDEX);
				String rawPhoneNumber = cursor.getString(RAW_PHONE_NUMBER_INDEX);

				// The contact takes its name and number from the row and the lookup key from the
				// argument; no data ID is set on this path.
				result = new AndroidContact().setRawDisplayName(rawDisplayName).setRawPhoneNumber(rawPhoneNumber).setLookupKey(lookupKey);
				}
			} finally {
				cursor.close();
			}
		}

		return result;

	}



	/**
	 * Opens the raw country_list resource and hands the stream to the caller, who is responsible
	 * for closing it.
	 */
	@Override
	public InputStream getCountryInfoJson() {
		return RefSingleton.getInstance().getContext().getResources().openRawResource(R.raw
				                                                                              .country_list);
	}

}
