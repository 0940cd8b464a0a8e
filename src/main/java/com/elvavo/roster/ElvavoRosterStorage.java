/*
 * Writes roster items received from the server into local database tables and deletes them again.
 * addEntry stores Elvavo and native contacts as Elvavo user rows, plus an additional identity when
 * a contact's phone differs from the user part of the jid. addSocialEntry stores a social network
 * row and social contact rows. Callers pass the ManagedObjectContext that receives the inserts,
 * while the remove methods go directly through database helpers. Two caches shared across calls,
 * known user keys and social network ids, keep the same row from being inserted twice; clearCache
 * empties both.
 */
package com.elvavo.roster;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvavo.Log;
import com.elvavo.database.DBAdditionalIdentity;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.DBNativeContact;
import com.elvavo.database.DBSocialContact;
import com.elvavo.database.DBSocialNetwork;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.management.messages.enums.SocialNetworkType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.util.StringUtils;

public class ElvavoRosterStorage {
    private static final String logTag = ElvavoRosterStorage.class.getSimpleName();

    /**
     * Each key is a jid followed by a contact id, either the native id or the negative jid hash.
     * Recording a key at insert time makes a later lookup that finds no row skip the insert.
     */
    private Set<String> knownUserKeys = Sets.newHashSet();
    /**
     * Maps the socialType name followed by the socialId to the saved social network row id, so
     * each network is looked up only once until clearCache.
     */
    private Map<String, Long> socialNetworkIds = Maps.newHashMap();

    /**
     * Maps String.hashCode to a value in -4294967295..0 by treating it as unsigned and negating
     * it. Example: a hash of 5 gives -5, and a hash of -1 (0xffffffff) gives -4294967295. Rows
     * written by addElvavoEntry use this as their contactId.
     */
    private static long negativeHash(String str) {
        int hash = str.hashCode();
        long hashProperVal = (long) hash & 0x00000000ffffffffL;
        return -hashProperVal;
    }

    /**
     * After this, insert decisions rest only on what the database queries return.
     */
    void clearCache() {
        knownUserKeys.clear();
        socialNetworkIds.clear();
    }

    @Nonnull
    private Set<String> getKnownUserKeys() {
        if (knownUserKeys == null) {
            knownUserKeys = Sets.newHashSet();
        }
        return knownUserKeys;
    }

    @Nonnull
    private Map<String, Long> getSocialNetworkIds() {
        if (socialNetworkIds == null) {
            socialNetworkIds = Maps.newHashMap();
        }
        return socialNetworkIds;
    }

    /**
     * rosterItem.socialType must be set, because the network key is built from its name before
     * anything else.
     */
    void addSocialEntry(@Nonnull ElvavoRosterItem rosterItem, String version, @Nonnull ManagedObjectContext context) {
        Log.d(logTag, "addSocialEntry version:" + version + " items.contacts:" + (rosterItem.contacts == null ? 0 : rosterItem.contacts.size()));

        long socialNetworkId;
        final String socialNetworkKey = rosterItem.socialType.name() + rosterItem.socialId;
        // The network row is found or created in its own context and saved at once, so its id
        // exists before it is set on the contact rows, which stay in the caller's context.
        if (!getSocialNetworkIds().containsKey(socialNetworkKey)) {
            ManagedObjectContext socialNetworkContext = new ManagedObjectContext();

            List objects = socialNetworkContext.objectsWithSelection(ElvavoTable.SocialNetwork,
                    "socialId=? AND socialType=?",
                    new String[]{rosterItem.socialId, String.valueOf(rosterItem.socialType.ordinal())});

            final DBSocialNetwork network;
            if (objects.isEmpty()) {
                network = (DBSocialNetwork) socialNetworkContext.insertObject(ElvavoTable.SocialNetwork);
                network.setSocialId(rosterItem.socialId);
                network.setSocialType(rosterItem.socialType);
            } else {
                network = (DBSocialNetwork) objects.get(0);
            }

            socialNetworkContext.saveContext(true);

            socialNetworkId = network.getID();
            getSocialNetworkIds().put(socialNetworkKey, socialNetworkId);
        } else {
            socialNetworkId = getSocialNetworkIds().get(socialNetworkKey);
        }

        if (rosterItem.contacts == null) {
            return;
        }

        for (ElvavoRosterItem.RosterContact rosterContact : rosterItem.contacts) {
            // Every contact of a social item is cast to RosterSocialContact, so the item must hold
            // only social contacts or a ClassCastException is thrown.
            ElvavoRosterItem.RosterSocialContact item = (ElvavoRosterItem.RosterSocialContact) rosterContact;
            String sId = item.getSocialId();
            String socialType;
            if (rosterItem.socialType == null) {
                socialType = SocialNetworkType.FACEBOOK.name();
                Log.e("Roster socialType is null?! Use FACEBOOK as the type.");
            } else {
                socialType = rosterItem.socialType.name();
            }

            // Matches on social id, jid and type name. If nothing matches, one new row is created;
            // every matching row is overwritten with the same values.
            List dbObjects = context.objectsWithSelection(ElvavoTable.SocialContact, "socialId=? AND jid=? AND socialType=?", new String[]{sId, rosterItem.jid, socialType});
            if (dbObjects.isEmpty()) {
                DBSocialContact newItem = (DBSocialContact) context.insertObject(ElvavoTable.SocialContact);
                dbObjects = Lists.newArrayListWithExpectedSize(1);
                dbObjects.add(newItem);
            }

            for (Object obj : dbObjects) {
                DBSocialContact socialContact = (DBSocialContact) obj;
                socialContact.setElvavoUser(true);
                socialContact.setJid(rosterItem.jid);
                socialContact.setEmail(item.getEmail());
                socialContact.setName(joinNames(item.getFirstNameOrFullName(), item.getMiddleName(), item.getLastName()));
                socialContact.setProfileUrl(item.getProfileUrl());
                socialContact.setPictureUrl(item.getPictureUrl());
                socialContact.setCoverUrl(item.getCoverUrl());
                socialContact.setSex(item.getSex());
                socialContact.setSocialId(sId);
                socialContact.setType(rosterItem.type);
                socialContact.setSocialType(rosterItem.socialType);
                socialContact.setVersion(version);
                socialContact.setSocialNetworkId(socialNetworkId);
            }
        }
    }

    /**
     * Joins the non-empty parts with single spaces and skips null or empty ones; if all are empty
     * the result is an empty string. Example: ("Ann", "", "Lee") gives "Ann Lee".
     */
    private String joinNames(String firstName, String middleName, String lastName) {
        StringBuilder sb = new StringBuilder();

        if (!TextUtils.isEmpty(firstName)) {
            sb.append(firstName);
        }

        if (!TextUtils.isEmpty(middleName)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(middleName);
        }

        if (!TextUtils.isEmpty(lastName)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(lastName);
        }

        return sb.toString();
    }

    /**
     * Returns true only when addElvavoEntry inserts a new row; native contacts never set it.
     * Social contacts in the item are not handled here.
     */
    boolean addEntry(final ElvavoRosterItem rosterItem, final String version, final ManagedObjectContext context) {
        Log.d(logTag, "addEntry version:" + version + " items.contacts:" + (rosterItem.contacts == null ? 0 : rosterItem.contacts.size()));
        boolean newEntry = false;

        final String entryJid = rosterItem.jid;
        // parseName gives the part of the jid before the @, which is compared below with the
        // contact's phone.
        final String friendJid = StringUtils.parseName(entryJid);

        // An item without contacts is stored as a Elvavo-only user keyed by the negative jid hash.
        if (rosterItem.contacts == null || rosterItem.contacts.size() == 0) {
            newEntry = addElvavoEntry(null, rosterItem, context);
        } else {
            for (ElvavoRosterItem.RosterContact rosterContact : rosterItem.contacts) {
                if (rosterContact instanceof ElvavoRosterItem.RosterElvavoContact) {
                    // With ||, addElvavoEntry runs for an Elvavo contact only while newEntry is
                    // still false.
                    newEntry = newEntry || addElvavoEntry((ElvavoRosterItem.RosterElvavoContact) rosterContact, rosterItem, context);
                } else if (rosterContact instanceof ElvavoRosterItem.RosterNativeContact) {
                    ElvavoRosterItem.RosterNativeContact item = (ElvavoRosterItem.RosterNativeContact) rosterContact;

                    // A native contact that has a normalized number is stored; one without a
                    // number has the user row for its jid and contact id removed.
                    if (!TextUtils.isEmpty(item.getNormalizedPhoneNumber())) {
                        final String contactNumber = item.getNormalizedPhoneNumber();
                        addNativeEntry(item, rosterItem, context);
                        String canonicalNum;
                        // Example: "123" becomes "+123". For the jid "123@host", friendJid "123"
                        // differs from "+123", so an additional identity row is inserted.
                        if (contactNumber.startsWith("+")) {
                            canonicalNum = contactNumber;
                        } else {
                            canonicalNum = "+" + contactNumber;
                        }

                        if (friendJid != null && !friendJid.equals(canonicalNum)) {
                            DBAdditionalIdentity dbAdditionalIdentity = (DBAdditionalIdentity) context.insertObject(ElvavoTable.AdditionalIdentity);
                            dbAdditionalIdentity.setJid(entryJid);
                            dbAdditionalIdentity.setAdditionalId(canonicalNum);
                        }
                    } else {
                        removeNativeEntry(item.getContactId(), rosterItem.jid);
                    }
                }
            }
        }

        return newEntry;
    }

    /**
     * rosterContact is null for an item with no contacts. These rows use the negative jid hash as
     * contactId, so they are found by the jid together with that fixed value.
     */
    private boolean addElvavoEntry(@Nullable ElvavoRosterItem.RosterElvavoContact rosterContact, ElvavoRosterItem rosterItem, @Nonnull ManagedObjectContext context) {
        Log.d(logTag, "    addElvavoEntry");
        boolean newEntry = false;
        final String jid = rosterItem.jid;
        final long hash = negativeHash(jid);

        List objects = context.objectsWithSelection(ElvavoTable.ElvavoUser, "jid=? AND contactId=?", new String[]{jid, String.valueOf(hash)});

        // A row is inserted only if the query finds none and the key is not yet recorded. If the
        // key is recorded but the query is empty, objects stays empty and nothing is updated.
        if (objects.isEmpty() && !getKnownUserKeys().contains(jid + hash)) {
            DBElvavoUser newUser = (DBElvavoUser) context.insertObject(ElvavoTable.ElvavoUser);
            objects = new ArrayList<>(1);
            objects.add(newUser);
            newEntry = true;

            getKnownUserKeys().add(jid + hash);
        }

        for (Object obj : objects) {
            DBElvavoUser elvavoUser = (DBElvavoUser) obj;
            elvavoUser.setJid(jid);
            elvavoUser.setContactId(hash);
            // The carrier is the server part of the jid, after the @.
            final String carrier = StringUtils.parseServer(jid);
            elvavoUser.setCarrier(carrier);
            elvavoUser.setStatus(rosterItem.status);
            elvavoUser.setIsVerified(rosterItem.verified);
            elvavoUser.setSubscriptionStatus(rosterItem.subscription);

            // The phone is updated only when a Elvavo contact was supplied. For the no-contacts
            // case, the existing phone is kept.
            if (rosterContact != null) {
                String normalizedNumber = rosterContact.getNormalizedPhoneNumber();
                String canonicalNum = normalizePhoneNumber(rosterContact.getPhoneNumber(), normalizedNumber);

                elvavoUser.setPhone(canonicalNum);
            }
        }

        return newEntry;
    }

    private void addNativeEntry(@Nonnull ElvavoRosterItem.RosterNativeContact rosterContact, ElvavoRosterItem rosterItem, @Nonnull ManagedObjectContext context) {
        Log.d(logTag, "    addNativeEntry");
        // parseLong throws NumberFormatException for a null or non-numeric uid; the default
        // identifier "-1" parses to -1.
        final long contactId = Long.parseLong(rosterContact.getContactId());
        final DBNativeContact nativeContact = ManagedObjectFactory.NativeContact.getWithContactId(contactId, false, context);
        // A contact id that no longer has a native row is skipped, so no Elvavo user is created for
        // it.
        if (nativeContact == null) {
            Log.e("No longer existed native contact id : " + contactId);
            return;
        }

        final String jid = rosterItem.jid;
        List objects = context.objectsWithSelection(ElvavoTable.ElvavoUser, "jid=? AND contactId=?", new String[]{jid, String.valueOf(contactId)});

        DBElvavoUser elvavoUser;
        if (objects.isEmpty()) {
            // A recorded key with no row found means an earlier call already inserted this jid and
            // contact id, so nothing is inserted or updated.
            if (getKnownUserKeys().contains(jid + contactId)) {
                Log.d("Duplicated info for elvavo user : " + jid);
                return;
            }

            elvavoUser = (DBElvavoUser) context.insertObject(ElvavoTable.ElvavoUser);
            getKnownUserKeys().add(jid + contactId);
        } else {
            // When several rows match, only the first is updated.
            if (objects.size() > 1)
                Log.wtf(logTag, "More than 1 matched elvavoUser for contactId+Jid selection!!!");

            elvavoUser = (DBElvavoUser) objects.get(0);
        }

        elvavoUser.setJid(jid);
        elvavoUser.setContactId(contactId);
        final String carrier = StringUtils.parseServer(jid);
        elvavoUser.setCarrier(carrier);
        elvavoUser.setStatus(rosterItem.status);
        elvavoUser.setIsVerified(rosterItem.verified);
        elvavoUser.setSubscriptionStatus(rosterItem.subscription);

        String normalizedNumber = rosterContact.getNormalizedPhoneNumber();
        String canonicalNum = normalizePhoneNumber(rosterContact.getPhoneNumber(), normalizedNumber);

        elvavoUser.setPhone(canonicalNum);
        // Marks the address-book row as belonging to an Elvavo user.
        nativeContact.setIsElvavoUser(true);
    }

    /**
     * A non-empty normalized number wins, with a leading + added if missing. Otherwise a non-empty
     * raw number is parsed with libphonenumber in the current user's region and formatted as
     * E.164. Otherwise, or when parsing fails and is logged, the result is null. Example:
     * normalized "4412" gives "+4412".
     */
    private String normalizePhoneNumber(String phoneNumber, String normalizedNumber) {
        String requested;
        if (normalizedNumber == null || normalizedNumber.isEmpty()) {
            if (phoneNumber != null && !phoneNumber.isEmpty()) {
                if (normalizedNumber != null && normalizedNumber.startsWith("+")) {
                    requested = phoneNumber;
                } else {
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    try {
                        Phonenumber.PhoneNumber pNum =
                                phoneUtil.parse(phoneNumber, ElvavoDatabase.User.getCurrentUserPhoneRegion());

                        requested = phoneUtil.format(pNum, PhoneNumberUtil.PhoneNumberFormat.E164);
                    } catch (NumberParseException e) {
                        Log.e(logTag, e);
                        requested = null;
                    }
                }
            } else {
                requested = null;
            }
        } else {
            if (normalizedNumber.startsWith("+")) {
                requested = normalizedNumber;
            } else {
                requested = "+" + normalizedNumber;
            }
        }
        return requested;
    }

    /**
     * Returns the number of deleted Elvavo user rows. Social deletions are not counted. null gives
     * 0.
     */
    int removeEntry(ElvavoRosterItem rosterItem) {
        int deleteCount = 0;

        if (rosterItem == null) {
            Log.wtf(logTag, "<removeEntry> skip null item");
            return deleteCount;
        }

        Log.d(logTag, "<removeEntry> contacts size is " + ((rosterItem.contacts == null) ? 0 : rosterItem.contacts.size()));

        if (rosterItem.contacts == null || rosterItem.contacts.size() == 0) {
            deleteCount += removeElvavoEntry(rosterItem.jid);
        } else {
            for (ElvavoRosterItem.RosterContact rosterContact : rosterItem.contacts) {
                if (rosterContact instanceof ElvavoRosterItem.RosterElvavoContact) {
                    deleteCount += removeElvavoEntry(rosterItem.jid);
                } else if (rosterContact instanceof ElvavoRosterItem.RosterNativeContact) {
                    ElvavoRosterItem.RosterNativeContact item = (ElvavoRosterItem.RosterNativeContact) rosterContact;
                    deleteCount += removeNativeEntry(item.getContactId(), rosterItem.jid);
                } else if (rosterContact instanceof ElvavoRosterItem.RosterSocialContact) {
                    // Social rows are deleted with a null socialType argument, and their count is
                    // not added to the result.
                    removeSocialEntry(((ElvavoRosterItem.RosterSocialContact) rosterContact).getSocialId(), rosterItem.jid, null);
                }
            }
        }

        // Additional identities are deleted for every jid except the signed-in user's own, and
        // also when no user jid is stored.
        final String currentUserJid = ElvavoDatabase.User.getUserJid();
        if (currentUserJid == null || !currentUserJid.equals(rosterItem.jid)) {
            Log.d(logTag, "<removeEntry> delete additional identity for " + rosterItem.jid);
            ManagedObjectFactory.AdditionalIdentity.deleteAdditionalIdentity(rosterItem.jid);
        }
        return deleteCount;
    }

    private int removeSocialEntry(String socialId, String jid, String socialType) {
        Log.d(logTag, "removeSocialEntry");
        return DBSocialContact.deleteEntries(jid, socialType, socialId, 0);
    }

    private int removeElvavoEntry(String jid) {
        int deleteCount = DBElvavoUser.deleteUser(jid);
        Log.d(logTag, "<removeElvavoEntry> " + jid + ", count = " + deleteCount);
        return deleteCount;
    }

    private int removeNativeEntry(String id, String jid) {
        long contactID;
        // A null or non-numeric id is logged and counts as zero deletions.
        try {
            contactID = Long.parseLong(id);
        } catch (NumberFormatException e) {
            Log.e(logTag, "<removeNativeEntry> Failed to parse contact id: " + id);
            return 0;
        }

        Log.d(logTag, "<removeNativeEntry> contactID = " + contactID);
        int deleteCount = DBElvavoUser.deleteUser(jid, contactID);
        Log.d(logTag, "<removeNativeEntry> delete DBElvavoUser, JID = " + jid + ", deleteCount = " + deleteCount);
        return deleteCount;
    }
}
