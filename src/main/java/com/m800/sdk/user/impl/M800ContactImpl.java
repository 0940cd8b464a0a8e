/*
 * A read-only view of one contact, built from a DBElvavoUserView row. The constructor copies the
 * row's contact id, phone, status, subscription and display name through private setters. It also
 * wraps the row and the given URI in an M800UserProfileImpl. Getters return the copied values, and
 * nothing outside the class can change them afterwards.
 */
package com.m800.sdk.user.impl;

import android.support.annotation.Nullable;

import com.m800.sdk.user.IM800UserProfile;
import com.m800.sdk.user.contact.IM800Contact;
import com.elvavo.database.DBElvavoUserView;
import com.elvavo.roster.ElvavoRosterItem;

import java.net.URI;

public class M800ContactImpl implements IM800Contact {

    private String mDisplayName;
    private String mStatus;
    private long mNativeContactID;
    private String mPhoneNumber;
    private IM800UserProfile mM800UserProfile;
    /**
     * Holds only 1 or 2, as set by setSubscriptionStatus.
     */
    private int mSubscriptionStatus;

    public M800ContactImpl(DBElvavoUserView elvavoDBUser, URI uri) {
        setNativeContactId(elvavoDBUser.getContactId());
        setPhoneNumber(elvavoDBUser.getPhone());
        setStatus(elvavoDBUser.getStatus());
        setSubscriptionStatus(elvavoDBUser.getSubscriptionStatus());
        // The URI is passed on to the profile object, where it is used with the same row.
        setUserProfile(new M800UserProfileImpl(elvavoDBUser, uri));
        setDisplayName(elvavoDBUser.getDisplayName());
    }

    private void setStatus(String status) {
        mStatus = status;
    }

    private void setNativeContactId(long ContactId) {
        mNativeContactID = ContactId;
    }

    private void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    private void setUserProfile(IM800UserProfile m800UserProfile) {
        mM800UserProfile = m800UserProfile;
    }


    /**
     * Subscription.to maps to 1. Any other value, including null, maps to 2.
     */
    private void setSubscriptionStatus(ElvavoRosterItem.Subscription subscription) {
        if (subscription == ElvavoRosterItem.Subscription.to)
            mSubscriptionStatus = 1;
        else
            mSubscriptionStatus = 2;
    }

    private void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    @Nullable
    @Override
    public String getStatus() {
        return mStatus;
    }

    @Override
    public long getNativeContactID() {
        return mNativeContactID;
    }

    @Nullable
    @Override
    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    @Override
    public IM800UserProfile getUserProfile() {
        return mM800UserProfile;
    }

    @Override
    public int getSubscriptionStatus() {
        return mSubscriptionStatus;
    }

    @Override
    public String getDisplayName() {
        return mDisplayName;
    }
}
