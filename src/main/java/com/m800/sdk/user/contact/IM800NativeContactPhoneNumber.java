package com.m800.sdk.user.contact;

import java.io.Serializable;

/**
 * A M800 native contact phone number.
 *
 */

public interface IM800NativeContactPhoneNumber extends Serializable {

    /**
     * Get the phone number saved in the native contact
     * For Android, it is the content of the Phone.NUMBER column
     *
     * @return The phone number of this native contact
     */
    String getPhoneNumber();

    /**
     * Get the flag to tell if this phone number is registered as a SDK user
     *
     * @return True if the phone number is registered as an SDK user
     */
    boolean isM800User();
}
