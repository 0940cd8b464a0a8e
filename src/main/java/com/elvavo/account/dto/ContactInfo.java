/*
 * Keeps one contact's id, display name and numeric version with sets of phone numbers and email
 * addresses, and derives a fingerprint string for each set. The add methods and the fingerprint
 * getters share the object's lock. An add that changes a set clears that set's cached fingerprint,
 * and the getter recomputes it on the next call from a sorted copy.
 */
package com.elvavo.account.dto;

import android.support.annotation.NonNull;
import android.util.Base64;

import com.elvavo.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactInfo {
    private String displayName;
    private long contactId;
    private final Set<String> phones = new HashSet<String>();
    private final Set<String> emails = new HashSet<String>();
    //Cached set versions, cleared whenever the matching set changes
    private String phoneSetVersion = null;
    private String emailSetVersion = null;
    public int version;

    public ContactInfo(long contactId, String displayName, int version) {
        this.displayName = displayName;
        this.version = version;
        this.contactId = contactId;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public long getContactId() {
        return this.contactId;
    }

    /**
     * Returns false for a phone already present, which leaves the cached fingerprint in place
     * since the set did not change.
     */
    public synchronized boolean addPhone(@NonNull String phone) {
        if (phones.add(phone)) {
            phoneSetVersion = null;
            return true;
        }
        return false;
    }

    @NonNull
    public synchronized Set<String> getPhoneSet() {
        // The result is a read-only copy taken under the lock, so phones added later do not show in it.
        return Collections.unmodifiableSet(new HashSet<String>(phones));
    }

    public synchronized boolean addEmail(@NonNull String email) {
        if (emails.add(email)) {
            emailSetVersion = null;
            return true;
        }
        return false;
    }

    @NonNull
    public synchronized Set<String> getEmailSet() {
        return Collections.unmodifiableSet(new HashSet<String>(emails));
    }

    @NonNull
    public synchronized String getPhoneSetVersion() {
        // Recomputes only on the first call or after addPhone cleared the cache, and stores the
        // result before returning it.
        return (phoneSetVersion != null) ? phoneSetVersion : (phoneSetVersion = computeSetVersion(getPhoneSet()));
    }

    @NonNull
    public synchronized String getEmailSetVersion() {
        return (emailSetVersion != null) ? emailSetVersion : (emailSetVersion = computeSetVersion(getEmailSet()));
    }

    @NonNull
    private static String computeSetVersion(Set<String> stringSet) {
        // Sorting twice with a stable sort orders entries case-insensitively and breaks ties by
        // natural order, e.g. {"bob","Bob","al"} becomes al, Bob, bob, so equal sets give one
        // string whatever the HashSet iteration order.
        List<String> sortedList = new ArrayList<String>(stringSet);
        Collections.sort(sortedList);
        Collections.sort(sortedList, String.CASE_INSENSITIVE_ORDER);

        StringBuilder concatenatedStringBuilder = new StringBuilder();
        // Entries are joined with no separator, and an empty set gives an empty string that is
        // still hashed.
        for (String str : sortedList) {
            concatenatedStringBuilder.append(str);
        }
        String concatenatedString = concatenatedStringBuilder.toString();

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] data;
            try {
                data = concatenatedString.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e("Device is not supported UTF-8 ?!", e);
                data = concatenatedString.getBytes(); //Fall back to the platform default charset
            }
            digest.update(data);
            // The 16-byte MD5 digest becomes Base64 text, and Base64.DEFAULT also appends a line
            // break to it.
            concatenatedString = Base64.encodeToString(digest.digest(), Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            Log.e("Error on creating string set version", e);
            // If MD5 is unavailable, the unhashed concatenation is returned as the version.
            Log.w("Use the concat String as version... : " + concatenatedString);
        }
        return concatenatedString;
    }
}
