/*
 * Static helpers for contact addresses. They test whether a string looks like a phone number,
 * split an international number into its parts with libphonenumber, and check whether an address
 * has a stored user row.
 */
package com.m800.sdk.user.impl;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvavo.Log;
import com.elvavo.database.ManagedObjectFactory;

class M800ContactUtils {

    private static final String TAG = M800ContactUtils.class.getSimpleName();

    static boolean isPhoneNumber(String contactAddress) {
        if (TextUtils.isEmpty(contactAddress)) {
            return false;
        }
        // matches needs the whole string to fit Patterns.PHONE, so text with anything around the
        // number gives false.
        return contactAddress.matches(Patterns.PHONE.toString());
    }

    /**
     * Returns a Bundle that has only the parts that were found, keyed by PhoneNumberValue names.
     */
    static Bundle parsePhoneNumber(String phoneNumber) {
        String regionCode = "";
        long nationalNumber = -1;
        int nationCode = 0;
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            // The default region is empty, so only numbers carrying their own country code, such
            // as those starting with "+", can be parsed. Others throw and fall into the catch.
            Phonenumber.PhoneNumber phoneNo = phoneNumberUtil.parse(phoneNumber, "");
            nationalNumber = phoneNo.getNationalNumber();
            nationCode = phoneNo.getCountryCode();
            if (nationCode != 0) {
                // The library gives its unknown-region code for a country code it does not know;
                // that code is non-empty and is stored.
                regionCode = phoneNumberUtil.getRegionCodeForCountryCode(nationCode);
            }
        } catch (Exception e) {
            Log.e(TAG, "error on parsePhoneNumber", e);
        }

        Bundle data = new Bundle();
        // After a failed parse, NationalNumber is absent, and NationCode is absent too
        // because it stays 0.
        if (nationalNumber != -1) {
            data.putLong(PhoneNumberValue.NationalNumber.name(), nationalNumber);
        }

        if (nationCode != 0) {
            data.putInt(PhoneNumberValue.NationCode.name(), nationCode);
        }

        if (!TextUtils.isEmpty(regionCode)) {
            data.putString(PhoneNumberValue.RegionCode.name(), regionCode);
        }

        return data;
    }

    /**
     * True only for a non-empty address that has a ElvavoUser row for that JID.
     */
    static boolean isElvavoUser(String address) {
        return !TextUtils.isEmpty(address)
                && ManagedObjectFactory.ElvavoUser.queryElvavoUserByJid(address) != null;
    }
}
