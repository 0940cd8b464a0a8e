/*
 * Parses phone numbers with libphonenumber, using the current user's region from ElvavoDatabase as
 * the default region for numbers written without a country code. Both methods return null when
 * parsing fails; getPhoneNumber drops the error silently, while getPhoneNumberType logs it.
 */
package com.elvavo.utils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvavo.Log;
import com.elvavo.database.ElvavoDatabase;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Util functions for parsing phone numbers in the current user's region.
 * 
 */
public class ElvavoPhoneUtil {
	@Nullable
	public static Phonenumber.PhoneNumber getPhoneNumber(@Nonnull String number) {
		String region = ElvavoDatabase.User.getCurrentUserPhoneRegion();
		Phonenumber.PhoneNumber phoneNumber = null;

		try {
			phoneNumber = PhoneNumberUtil.getInstance().parse(number, region);
		} catch (NumberParseException e) {
			// Ignore
		}

		return phoneNumber;
	}

	@Nullable
	public static PhoneNumberUtil.PhoneNumberType getPhoneNumberType(@Nonnull String address) {
		String region = ElvavoDatabase.User.getCurrentUserPhoneRegion();
		Phonenumber.PhoneNumber phoneNumber;
		PhoneNumberUtil.PhoneNumberType type = null;

		try {
			phoneNumber = PhoneNumberUtil.getInstance().parse(address, region);
			// The type is looked up only after a successful parse, so an address that cannot be
			// parsed never reaches getNumberType.
			type = PhoneNumberUtil.getInstance().getNumberType(phoneNumber);
		} catch (NumberParseException e) {
			Log.e("Error on parsing number : " + address, e);
		}

		return type;
	}
}
