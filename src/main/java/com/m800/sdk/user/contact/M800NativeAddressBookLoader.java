/*
 * Contract for supplying the device's address-book entries as contacts, given an Android Context.
 */
package com.m800.sdk.user.contact;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.Collection;

public interface M800NativeAddressBookLoader {
    Collection<NativeAddressBookContact> getNativeAddressBookContacts(@NonNull Context context);
}
