/*
 * Converts a server InternalFriend into a TNGFriend. It copies name, Android contact, id, first
 * and last name, profile picture, status and update time, and wraps the mobile string in a
 * MyPhoneNumber.
 */
package com.ellanix.tng.lib.friendlist.domain.mapper;

import com.domain.sinodynamic.tng.consumer.model.InternalFriend;
import com.domain.sinodynamic.tng.consumer.model.MyPhoneNumber;
import com.domain.sinodynamic.tng.consumer.model.TNGFriend;

public class TNGFriendMapper {
    /**
     * The setter chain relies on each setter returning the friend. TNGPhoneNumberUtil then
     * replaces the Android contact and sets the TNG-user flag.
     */
    public static TNGFriend map(InternalFriend internalFriend) {
        TNGFriend tngFriend = new TNGFriend();
        tngFriend.setName(internalFriend.getName())
                .setAndroidContact(internalFriend.getAndroidContact())
                .setPhoneNumber(new MyPhoneNumber(internalFriend.getMobile()))
                .setId(internalFriend.getId())
                .setFirstName(internalFriend.getFirstName())
                .setLastName(internalFriend.getLastName())
                .setProfilePic(internalFriend.getProfilePic())
                .setProfileStatus(internalFriend.getProfileStatus())
                .setUpdateDatetime(internalFriend.getUpdateDatetime())
        ;
        return tngFriend;
    }
}
