/*
 * Holds one phone number of a native contact and whether it belongs to an M800 user, copied once
 * from a DBNativeContactPhone into final fields.
 */
package com.m800.sdk.user.impl;

import com.m800.sdk.user.contact.IM800NativeContactPhoneNumber;
import com.elvavo.database.DBNativeContact;

public class M800NativeContactPhoneNumberImpl implements IM800NativeContactPhoneNumber {

    private final String phoneNumber;
    private final boolean isM800User;

    M800NativeContactPhoneNumberImpl(DBNativeContact.DBNativeContactPhone dbNativeContactPhone) {
        this.phoneNumber = dbNativeContactPhone.phoneNumber;
        this.isM800User = dbNativeContactPhone.isElvavoUser;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public boolean isM800User() {
        return isM800User;
    }
}
