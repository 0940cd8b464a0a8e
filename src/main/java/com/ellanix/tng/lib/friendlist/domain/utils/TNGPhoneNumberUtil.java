package com.ellanix.tng.lib.friendlist.domain.utils;

import com.domain.sinodynamic.tng.consumer.model.AndroidContact;
import com.domain.sinodynamic.tng.consumer.model.InternalFriend;
import com.domain.sinodynamic.tng.consumer.model.MyPhoneNumber;
import com.domain.sinodynamic.tng.consumer.model.TNGFriend;
import com.ellanix.tng.lib.friendlist.domain.mapper.TNGFriendMapper;

import java.util.ArrayList;
import java.util.List;

public class TNGPhoneNumberUtil {

    /**
     * combine the a list of android contact with InternalFriend array and output a list of TNGFriend.
     *
     * always output the merged (android-TNGFriend) list rather than one group of android contact and a separate group InternalFriend
     *
     * 1. find out if the TNG available friend is match the specific android contact.
     * 2. if yes, merge them together.
     * 3. if not match, use the android data as the tng data
     *
     * @param contacts the android contacts
     * @param tngFriendsFromAPI the friends to match against, may be null
     * @return one TNGFriend per android contact
     */
    public static List<TNGFriend> combineAndroidContactAndTNGFriend(List<AndroidContact> contacts, InternalFriend[] tngFriendsFromAPI) {
        // Output has exactly one entry per contact, in the same order as the input. contacts must
        // not be null.
        List<TNGFriend> list = new ArrayList<>();
        for (int ii = 0; ii < contacts.size(); ii++) {
            AndroidContact contact = contacts.get(ii);

            InternalFriend matchedTNGFriend = findMatchedTNGFriend(contact, tngFriendsFromAPI);
            TNGFriend tngFriend;
            if (matchedTNGFriend == null) {
                // With no match, the friend is built from the device contact alone and marked as
                // not a TNG user.
                tngFriend = TNGFriend.digestAndroidContact(contact);
                tngFriend.setTngUser(false);
            } else {
                tngFriend = TNGFriendMapper.map(matchedTNGFriend);
                // With a match, the server data is used, but the device contact replaces whatever
                // contact the mapper copied from the InternalFriend.
                tngFriend.setTngUser(true).setAndroidContact(contact);
            }
            list.add(tngFriend);
        }
        return list;
    }

    /**
     * Returns the first friend whose mobile equals the contact's number, or null when the array is
     * null or nothing matches. Each contact is a linear scan, so n contacts take up to n×m
     * comparisons.
     */
    public static InternalFriend findMatchedTNGFriend(AndroidContact contact, InternalFriend[] tngFriendArray) {
        if (tngFriendArray != null) {
            for (int ii = 0; ii < tngFriendArray.length; ii++) {
                InternalFriend internalFriend = tngFriendArray[ii];
                if (isTNGFriendMatchWithAndroidContact(internalFriend, contact)) {
                    return internalFriend;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * The match uses the contact's raw phone number, not the digit-only one, and is decided only
     * by MyPhoneNumber.equals.
     */
    public static boolean isTNGFriendMatchWithAndroidContact(InternalFriend tngFriend, AndroidContact androidContact) {
        MyPhoneNumber myPhoneNumber = new MyPhoneNumber(tngFriend.getMobile());
        return myPhoneNumber.equals(new MyPhoneNumber(androidContact.getRawPhoneNumber()));
    }
}
