/*
 * Wraps a contact entry as a friend record with chainable setters, a static comparator that orders
 * by the TNG-user flag, and a check on the phone number's country code. digestAndroidContact
 * builds one from an AndroidContact by filling the name, phone number and contact reference, and
 * leaves id, the name parts, the profile fields and tngUser at their defaults.
 */
package com.domain.sinodynamic.tng.consumer.model;

import java.util.Comparator;

public class TNGFriend {


    /**
     * Puts friends whose tngUser is true before those whose flag is false, and treats two friends
     * with the same flag as equal. With a stable sort such as Collections.sort, the order inside
     * each group is kept, so [non, user1, non, user2] sorts to [user1, user2, non, non].
     */
    public static Comparator<TNGFriend> tngFriendComparator = new Comparator<TNGFriend>() {
        @Override
        public int compare(TNGFriend tngFriend, TNGFriend tngFriend1) {
            if (tngFriend.isTngUser() == tngFriend1.isTngUser())
                return 0;
            if (tngFriend.isTngUser() && !tngFriend1.isTngUser())
                return -1;
            return 1;
        }
    };

    private AndroidContact mAndroidContact;
    private String id;
    private String name;
    private String firstName;
    private String lastName;
    /**
     * Package-private unlike the other fields, so code in the same package can read or replace it
     * without going through the setter.
     */
    MyPhoneNumber phoneNumber;

    private String profilePic;
    private String profileStatus;
    private String updateDatetime;
    private boolean tngUser;

    public TNGFriend() {
    }

    /**
     * Wraps the raw phone number in a new MyPhoneNumber and keeps the given contact itself, so
     * getAndroidContact later returns that same object.
     */
    public static TNGFriend digestAndroidContact(AndroidContact contact) {
        TNGFriend tngFriend = new TNGFriend();
        tngFriend.setName(contact.getRawDisplayName());
        tngFriend.setPhoneNumber(new MyPhoneNumber(contact.getRawPhoneNumber()));
        tngFriend.setAndroidContact(contact);
        return tngFriend;
    }

    /**
     * Needs phoneNumber to be set, or the call throws NullPointerException. The country code is
     * parsed as an int, so "+852" and "0852" also match 852. A null or non-numeric code makes
     * parseInt throw, and the catch then prints the trace and falls back to an exact string
     * compare, which gives false for null.
     */
    public boolean isLocalUser() {
        boolean isLocal;
        try {
            isLocal = Integer.parseInt(phoneNumber.getCountryCode()) == 852;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            isLocal = "852".equals(phoneNumber.getCountryCode());
        }

        return isLocal;
    }

    public TNGFriend setPhoneNumber(MyPhoneNumber phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    public MyPhoneNumber getPhoneNumber() {
        return phoneNumber;
    }


    public boolean isTngUser() {
        return tngUser;
    }

    public TNGFriend setTngUser(boolean tngUser) {
        this.tngUser = tngUser;
        return this;
    }

    public AndroidContact getAndroidContact() {
        return mAndroidContact;
    }

    public TNGFriend setAndroidContact(AndroidContact androidContact) {
        this.mAndroidContact = androidContact;
        return this;
    }

    @SuppressWarnings("unused")
    public String getId() {
        return id;
    }

    public TNGFriend setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public TNGFriend setName(String name) {
        this.name = name;
        return this;
    }

    @SuppressWarnings("unused")
    public String getFirstName() {
        return firstName;
    }

    public TNGFriend setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    @SuppressWarnings("unused")
    public String getLastName() {
        return lastName;
    }

    public TNGFriend setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    @SuppressWarnings("unused")
    public String getProfilePic() {
        return profilePic;
    }

    public TNGFriend setProfilePic(String profilePic) {
        this.profilePic = profilePic;
        return this;
    }

    @SuppressWarnings("unused")
    public String getProfileStatus() {
        return profileStatus;
    }

    public TNGFriend setProfileStatus(String profileStatus) {
        this.profileStatus = profileStatus;
        return this;
    }

    @SuppressWarnings("unused")
    public String getUpdateDatetime() {
        return updateDatetime;
    }

    public TNGFriend setUpdateDatetime(String updateDatetime) {
        this.updateDatetime = updateDatetime;
        return this;
    }

    @Override
    public String toString() {
        return "TNGFriend{" +
                "mAndroidContact=" + mAndroidContact +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", phoneNumber=" + phoneNumber +
                ", profilePic='" + profilePic + '\'' +
                ", profileStatus='" + profileStatus + '\'' +
                ", updateDatetime='" + updateDatetime + '\'' +
                ", tngUser=" + tngUser +
                '}';
    }
}
