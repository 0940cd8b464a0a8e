package com.elvavo.account;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.m800.sdk.user.contact.M800NativeAddressBookLoader;
import com.m800.sdk.user.contact.NativeAddressBookContact;
import com.elvavo.Log;
import com.elvavo.contact.pinyin.Pinyin;
import com.elvavo.database.DBNativeContact;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.management.messages.MUMSSyncAddressBookResponse;
import com.elvavo.management.messages.dto.MUMSABContactInAddressBook;
import com.elvavo.management.messages.dto.MUMSABEntity;
import com.elvavo.management.messages.dto.MUMSContactInAddressBook;
import com.elvavo.management.messages.dto.MUMSPhoneInAddressBook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handling with native address book
 */
public class NativeContactHelper {
    private static final String tag = NativeContactHelper.class.getSimpleName();

    private NativeContactHelper() {}

    /**
     * Returns null for null input without calling Pinyin.
     */
    @Nullable
    private static String convertToPinyin(@Nullable String value) {
        return (value == null) ? null : Pinyin.toPinyin(value);
    }

    /**
     * @param value text to convert
     * @return lower-case pinyin, "~" for a null or empty result, prefixed with "~" if it doesn't start with a-z
     */
    @Nonnull
    public static String getPinYinForDB(String value) {
        // Example: a conversion result of "Abc" becomes "abc", "9abc" becomes "~9abc", and null or
        // "" becomes "~". In ASCII '~' comes after 'z', so these values order after all a–z
        // values.
        String pinyin = convertToPinyin(value);

        // if the result of converting to pinyin is null or empty, use "~"
        if (TextUtils.isEmpty(pinyin)) {
            pinyin = "~";
        } else {
            pinyin = pinyin.toLowerCase(Locale.ENGLISH);
            char c = pinyin.charAt(0);
            if (c < 'a' || c > 'z') {
                pinyin = "~" + pinyin;
            }
        }

        return pinyin;
    }

    /**
     * Writes the changed native contacts into their database entities
     *
     * @param ctx Database handler
     * @param editingNativeContacts The native contacts that need to sync, by contact id
     * @return All editing contacts and their corresponding database entities
     */
    static Map<Long, DBNativeContact> updateDbNativeContacts(ManagedObjectContext ctx, Map<Long, NativeAddressBookContact> editingNativeContacts) {
        // Copies version, display name, phones and emails of each changed contact into its entity
        // in ctx. Nothing is saved here.
        long startTime = SystemClock.elapsedRealtime();
        Log.d(tag, "<editNativeContacts> start...");

        // database entities of the editing contacts, by contact id
        Map<Long, DBNativeContact> dbNativeContactsById = new ConcurrentHashMap<>(editingNativeContacts.size());

        for (Map.Entry<Long, NativeAddressBookContact> entry : editingNativeContacts.entrySet()) {
            Long contactId = entry.getKey();
            NativeAddressBookContact contact = entry.getValue();

            DBNativeContact dbNativeContact = ManagedObjectFactory.NativeContact.getWithContactId(contactId, true, ctx);
            if (dbNativeContact != null) {
                dbNativeContact.setVersion(contact.getVersion());
                dbNativeContact.setPhoneSetVersion(contact.getPhoneSetVersion());
                dbNativeContact.setEmailSetVersion(contact.getEmailSetVersion());
                dbNativeContact.setDisplayName(contact.getDisplayName());
                // Phones are rebuilt with the flag off as well. Only server responses set the
                // flags back to true.
                dbNativeContact.setIsElvavoUser(false); // Reset the flag, in case the phone list is different

                Set<DBNativeContact.DBNativeContactPhone> nativeContactPhones = new HashSet<>();
                Set<String> phoneNumbers = contact.getPhoneSet();
                for (String phoneNumber : phoneNumbers) {
                    nativeContactPhones.add(new DBNativeContact.DBNativeContactPhone(phoneNumber, false));
                }
                dbNativeContact.setPhoneSet(nativeContactPhones);
                dbNativeContact.setEmailSet(contact.getEmailSet());

                dbNativeContactsById.put(contactId, dbNativeContact);
            } else {
                Log.wtf(tag, "How come cannot insert a native contact?!");
            }
        }

        Log.d(tag, "<editNativeContacts> done, time used = " + (SystemClock.elapsedRealtime() - startTime));

        return dbNativeContactsById;
    }

    /**
     * Apply all MUMS server available ElvavoUser flags into local DBNativeContactsById
     *
     * @param dbNativeContactsById nativeContactMap as the source to search the contact Id provided by system.
     * @param elvavoResponse  response from MUMS
     */
    static Map<Long, DBNativeContact> applyElvavoUserFlags(Map<Long, DBNativeContact> dbNativeContactsById, MUMSSyncAddressBookResponse elvavoResponse) {
        // A null response or a null user list leaves every flag unchanged. The same map is
        // returned.
        Collection<MUMSABEntity> elvavoUserAddressBookEntities = (elvavoResponse == null) ? null : elvavoResponse.getApplicationUsers();

        if (elvavoUserAddressBookEntities != null) {
            for (MUMSABEntity elvavoEntity : elvavoUserAddressBookEntities) {
                Collection<MUMSABContactInAddressBook> contacts = elvavoEntity.getContactsInAddressBook();
                if (contacts != null) {
                    for (MUMSABContactInAddressBook elvavoContact : contacts) {
                        try {
                            // The uid was written as the decimal contact id when the request was
                            // built. A uid that cannot be parsed skips only that contact.
                            long contactId = Long.parseLong(elvavoContact.getUid());
                            DBNativeContact nativeContact = dbNativeContactsById.get(contactId);
                            if (nativeContact != null) {
                                Set<DBNativeContact.DBNativeContactPhone> phoneSet = nativeContact.getPhoneSet();
                                for (DBNativeContact.DBNativeContactPhone contactPhone : phoneSet) {
                                    // Phone numbers must match exactly as strings. Only the first
                                    // matching phone is flagged per server contact.
                                    if (TextUtils.equals(contactPhone.phoneNumber, elvavoContact.getPhoneNumber())) {
                                        contactPhone.isElvavoUser = true;
                                        // write the updated phone set back
                                        nativeContact.setPhoneSet(phoneSet);
                                        nativeContact.setIsElvavoUser(true); // Also set the contact to ElvavoUser
                                        break;
                                    }
                                }
                            } else {
                                Log.e(tag, "Cannot find editing native contact, id = " + contactId);
                            }
                        } catch (Exception e) {
                            Log.e(tag, "Failed to process MUMSABContactInAddressBook", e);
                        }
                    }
                }
            }
        }

        return dbNativeContactsById;
    }

    /**
     * This is the first thing to do while contacts need to sync with server.
     * Function will enumerate all contacts in native address book and find out what has been changed.
     * Contacts no longer in the native address book are deleted from the database and their ids collected.
     *
     * @param context Need to be valid application context
     * @param deletedEntryContactIds The collection that holds all the deleted contact id
     * @param editingNativeContacts Collection used to hold MUMSContactInAddressBook send to MUMSSyncAddressBookRequest
     * @param nativeAddressBookLoader Used to collect native address book contacts
     * @param clearPreviousData If true, every native contact is treated as a new entry
     * @return The new and modified native contacts, by contact id
     */
    static Map<Long, NativeAddressBookContact> loadNativeAddressBookChanges(
            @NonNull Context context,
            @Nonnull Set<Long> deletedEntryContactIds,
            @Nonnull Map<Long, MUMSContactInAddressBook> editingNativeContacts,
            @Nullable M800NativeAddressBookLoader nativeAddressBookLoader,
            boolean clearPreviousData) {

        // With no loader, both collections stay empty and nothing is deleted, so only a full sync
        // still sends a request.
        if (nativeAddressBookLoader == null) {
            Log.e(tag, "M800NativeAddressBookLoader is null!");
            return new HashMap<>();
        }

        long startTime = SystemClock.elapsedRealtime();
        int deletedSize = 0, updatedSize = 0, insertedSize = 0;

        AllContactInfo allContactInfo = new AllContactInfo();

        // load system contact list data all at once.
        allContactInfo.addressBookContacts = nativeAddressBookLoader.getNativeAddressBookContacts(context);

        // Load all nativeContacts from database, so it's easier to compare any change
        allContactInfo.dbContactsById = loadDbNativeContacts();

        Log.d(tag, "Time used in collecting info: " + (SystemClock.elapsedRealtime() - startTime));

        // On a first sync (empty database) every address book contact is new, so the map is sized
        // for all of them. Otherwise a small capacity of 10 is used.
        int availableNativeContactSize = allContactInfo.dbContactsById.isEmpty() ? allContactInfo.addressBookContacts.size() : 10; // use 10 as fixed size

        Map<Long, NativeAddressBookContact> editingNativeContactsById = new HashMap<>(availableNativeContactSize);

        for (NativeAddressBookContact contact : allContactInfo.addressBookContacts) {
            boolean isAvailableUser = false;
            long contactId = contact.getContactId();
            if (clearPreviousData) {
                // if need to clear previous data, then anything coming from AddressBook is good stuff for future use.
                isAvailableUser = true;
                insertedSize++;
            } else {
                DBNativeContact dbContact = allContactInfo.dbContactsById.get(contactId);
                if (dbContact == null) {
                    Log.d(tag, "<loadNativeAddressBookChanges> New entry ID: " + contactId);
                    isAvailableUser = true;
                    insertedSize++;
                } else {
                    // The version is checked first. If only the version changed, the contact is
                    // not synced and its entity keeps the old version, so it is compared again on
                    // the next load.
                    if (dbContact.getVersion() != contact.getVersion()) {
                        // Check whether phone set, email set or display name changed
                        boolean phoneSetChanged = !TextUtils.equals(contact.getPhoneSetVersion(), dbContact.getPhoneSetVersion());
                        boolean emailSetChanged = !TextUtils.equals(contact.getEmailSetVersion(), dbContact.getEmailSetVersion());
                        boolean displayNameChanged = !TextUtils.equals(contact.getDisplayName(), dbContact.getDisplayName());
                        if (phoneSetChanged || emailSetChanged || displayNameChanged) {
                            Log.d(tag, "<loadNativeAddressBookChanges> Modified entry ID: " + contactId);
                            isAvailableUser = true;
                            updatedSize++;
                        }
                    }
                }
            }

            // New or modified contact, add it to the entries to sync
            if (isAvailableUser) {

                MUMSContactInAddressBook nativeContactInfo = new MUMSContactInAddressBook();
                nativeContactInfo.setUid(String.valueOf(contactId));
                nativeContactInfo.setFirstName(contact.getDisplayName());

                Set<String> numbers = contact.getPhoneSet();
                for (String number : numbers) {
                    // When number is empty, skip it
                    if (TextUtils.isEmpty(number)) {
                        Log.d(tag, "This contact has empty number : " + contactId);
                        // Empty numbers are not sent. If a contact has no non-empty number, its
                        // phone list stays null.
                        continue;
                    }

                    if (nativeContactInfo.getPhoneNumbers() == null) {
                        nativeContactInfo.setPhoneNumbers(new ArrayList<>());
                    }

                    MUMSPhoneInAddressBook phoneInAddressBook = new MUMSPhoneInAddressBook();
                    phoneInAddressBook.setPhoneNumber(number);
                    nativeContactInfo.getPhoneNumbers().add(phoneInAddressBook);
                }

                Set<String> emails = contact.getEmailSet();
                for (String email : emails) {
                    if (nativeContactInfo.getEmailAddresses() == null) {
                        nativeContactInfo.setEmailAddresses(new ArrayList<>());
                    }
                    nativeContactInfo.getEmailAddresses().add(email);
                }

                // Both maps use the same ids: one holds the request entries, the other the source
                // contacts for updateDbNativeContacts.
                editingNativeContacts.put(contactId, nativeContactInfo);
                editingNativeContactsById.put(contactId, contact);
            }

            // when the contactId is processed, just remove it from database list
            allContactInfo.dbContactsById.remove(contactId);
        }

        // dbNativeContactsById now only hold ids that no longer in the system, should be deleted.
        for (DBNativeContact dbNativeContact : allContactInfo.dbContactsById.values()) {
            // These entities come from their own context in loadDbNativeContacts, not from the
            // context the sync task saves.
            dbNativeContact.delete();
        }

        deletedEntryContactIds.addAll(allContactInfo.dbContactsById.keySet());
        deletedSize = allContactInfo.dbContactsById.size();

        Log.d(tag, "clearPreviousData: " + clearPreviousData);
        Log.d(tag, "updated size: " + updatedSize);
        Log.d(tag, "inserted size: " + insertedSize);
        Log.d(tag, "sync size: " + editingNativeContacts.size());
        Log.d(tag, "deleted size: " + deletedSize);
        Log.d(tag, "finished import, time used" + (SystemClock.elapsedRealtime() - startTime));

        return editingNativeContactsById;
    }

    @Nonnull
    @SuppressWarnings("unchecked")
    private static Map<Long, DBNativeContact> loadDbNativeContacts() {
        // Null selection and arguments load every NativeContact row. If two rows share a contact
        // id, the later one replaces the earlier in the map.
        List<?> nativeContacts = new ManagedObjectContext().objectsWithSelection(
                ElvavoTable.NativeContact, null, null);
        Map<Long, DBNativeContact> nativeContactsById = new HashMap<>(nativeContacts.size());

        for (DBNativeContact contact : (List<DBNativeContact>) nativeContacts) {
            nativeContactsById.put(contact.getContactId(), contact);
        }

        return nativeContactsById;
    }

    /** Holds the native address book contacts and the database contacts together */
    private static class AllContactInfo {
        /**
         * Both fields stay null until loadNativeAddressBookChanges fills them.
         */
        Collection<NativeAddressBookContact> addressBookContacts = null;
        Map<Long, DBNativeContact> dbContactsById = null;
    }
}
