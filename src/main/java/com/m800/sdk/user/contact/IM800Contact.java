package com.m800.sdk.user.contact;

import android.support.annotation.Nullable;

import com.m800.sdk.user.IM800UserProfile;

import java.io.Serializable;

/**
 * Information of a matched SDK user from the native address book.
 *
 */

public interface IM800Contact extends Serializable {
    /**
     * Subscription none (pending)
     */
    public static final int SUBSCRIPTION_TO = 1;

    /**
     * Subscription to (accepted)
     */
    public static final int SUBSCRIPTION_BOTH = 2;

    /**
     * Get the display name of the M800 user from the native contact. Null is returned if this
     * M800 user has more than one phone numbers / emails in the native contact that are all
     * registered as M800 users, or the phone number / email of this M800 user in the native
     * contact is not linked to a native contact name.
     *
     * @return The display name in the native contact if the information is only associated with a
     * name. null otherwise if the information is associated with multiple names, phone
     * or email from the same contact.
     */
    @Nullable
    String getDisplayName();

    /**
     * Get the phone number of the registered SDK user saved in the native contact. The phone
     * number is in E.164 format.
     *
     * @return null if the SDK user is registered with an email address instead of the phone number
     */
    @Nullable
    String getPhoneNumber();

    /**
     * Get the status of the contact in your current SDK contact list. One of the following values
     * will be returned:
     * {@link #SUBSCRIPTION_TO} if you have sent an add-contact request to this member but this
     * member has not accepted yet.
     * {@link #SUBSCRIPTION_BOTH} if this member is in your contact list AND this member has
     * accepted your add-contact-request.
     *
     * @return One of the available listed values
     */
    int getSubscriptionStatus();

    /**
     * Get the status message of the contact. Return null if you are not in the list.
     *
     * @return status message of the contact
     */
    @Nullable
    String getStatus();

    /**
     * Get the native contact id to which this M800 user is linked. Returns -1 if this M800
     * user is not associated with any native contact
     *
     * @return The native contact id or -1 if this SDK user is not associated with any contact
     */
    long getNativeContactID();

    /**
     * Get the profile of the SDK user
     *
     * @return the SDK user profile that contains the basic information of the SDK match
     */
    IM800UserProfile getUserProfile();
}
