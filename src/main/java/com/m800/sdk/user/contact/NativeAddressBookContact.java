/*
 * Holds one address-book entry: its ID, display name, a caller-set version number, and
 * deduplicated phone and email sets. Each set has a fingerprint string that is computed lazily and
 * cached until an add actually grows that set. Callers fill the sets through the add methods, then
 * read them back as read-only views or as fingerprints.
 */
package com.m800.sdk.user.contact;

import android.support.annotation.NonNull;
import android.util.Base64;

import com.elvavo.Log;
import com.elvavo.account.dto.ContactInfo;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class NativeAddressBookContact {
    private static final String logTag = ContactInfo.class.getSimpleName();

    private String displayName;
    private long contactId;
    private int version;
    /**
     * Duplicates are dropped by exact string equality, so "A@x" and "a@x" are both kept.
     */
    private final Set<String> phoneSet = new HashSet<>();
    private final Set<String> emailSet = new HashSet<>();
    /**
     * Null means stale: the matching fingerprint is recomputed on the next version read.
     */
    private String cachedPhoneSetVersion;
    private String cachedEmailSetVersion;

    public NativeAddressBookContact(long contactId, @Nullable String displayName) {
        this.displayName = displayName;
        this.contactId = contactId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getContactId() {
        return contactId;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public boolean addPhone(@NonNull String phone) {
        final boolean success = phoneSet.add(phone);

        // Only a real insertion clears the cached fingerprint; adding a duplicate returns false
        // and leaves the cache in place.
        if (success) {
            cachedPhoneSetVersion = null;
        }

        return success;
    }

    @NonNull
    public Set<String> getPhoneSet() {
        // Read-only view over the live set, so later adds show through it.
        return Collections.unmodifiableSet(phoneSet);
    }

    public boolean addEmail(@NonNull String email) {
        final boolean success = emailSet.add(email);

        if (success) {
            cachedEmailSetVersion = null;
        }

        return success;
    }

    @NonNull
    public Set<String> getEmailSet() {
        return Collections.unmodifiableSet(emailSet);
    }

    @NonNull
    public String getPhoneSetVersion() {
        // An empty set still yields a non-null fingerprint.
        if (cachedPhoneSetVersion != null) {
            return cachedPhoneSetVersion;
        } else {
            cachedPhoneSetVersion = computeSetVersion(getPhoneSet());
            return cachedPhoneSetVersion;
        }
    }

    @NonNull
    synchronized public String getEmailSetVersion() {
        if (cachedEmailSetVersion != null) {
            return cachedEmailSetVersion;
        } else {
            cachedEmailSetVersion = computeSetVersion(getEmailSet());
            return cachedEmailSetVersion;
        }
    }

    /**
     * Builds an order-independent fingerprint: for {"b", "A"} the sort gives "A", "b", which are
     * joined as "Ab", hashed with MD5 and Base64-encoded.
     */
    @NonNull
    private String computeSetVersion(Set<String> set) {
        List<String> contactList = new ArrayList<>(set);

        // Sorting removes any dependence on HashSet iteration order.
        Collections.sort(contactList, String.CASE_INSENSITIVE_ORDER);
        StringBuilder builder = new StringBuilder();
        for (String str : contactList) {
            builder.append(str);
        }
        String ret = builder.toString();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] md5Val;
            try {
                md5Val = ret.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e1) {
                Log.e(logTag, "Device is not supported UTF-8?!", e1);
                md5Val = ret.getBytes();
            }
            md.update(md5Val);
            // Base64.DEFAULT wraps lines, so the encoded digest ends with a newline.
            ret = Base64.encodeToString(md.digest(), Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            // Without MD5, the joined string itself becomes the version.
            Log.w(logTag, "Use the concat String as version: " + ret);
        }
        return ret;
    }
}
