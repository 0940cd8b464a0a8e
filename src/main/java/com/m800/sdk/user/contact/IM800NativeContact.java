package com.m800.sdk.user.contact;

import java.io.Serializable;
import java.util.List;

/**
 * A native contact from your device's contact database.
 *
 */

public interface IM800NativeContact extends Serializable {
    /**
     * Get the native ID of this native contact of the current operating system
     * For Android, it commonly refers to the ID in the Contacts.CONTENT_URI table
     *
     * @return The native address record ID.
     */
    long getContactID();

    /**
     * Get the name of the native contact
     *
     * @return name of the native contact if any
     */
    String getName();

    /**
     * Get the Pin yin character of the native contact in this format:
     * [A-Za-z\- ]+
     *
     * @return Pin yin representation of the native contact if the name contains
     * Chinese characters or null if there is a match
     */
    String getPinYinName();

    /**
     * Get the list of phone numbers saved in the native contact. The phone
     * numbers are not guaranteed to be in E.164 format.
     *
     * @return The list of phone number available from this native contact.
     * Return an empty list if this native contact does not contain phone number.
     */
    List<IM800NativeContactPhoneNumber> getPhoneNumberList();

    /**
     * Get the list of email addresses saved in the native contact
     *
     * @return The list of email address available from this native contact.
     * Return an empty list if this native contact does not contain email address.
     */
    List<String> getEmailAddressList();

    /**
     * Get the flag to tell if this native contact includes a registered SDK user.
     * This flag is set if any phone numbers / emails in the native contact belong to a
     * SDK user
     *
     * @return True if this native contact includes any phone number / emails that is registered
     * by an SDK user.
     */
    boolean isM800User();
}
