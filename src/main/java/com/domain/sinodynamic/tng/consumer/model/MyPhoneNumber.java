/*
 * Splits a raw phone number into a country calling code and a national number with libphonenumber,
 * and keeps the original input. The constructor first parses with an empty region, which succeeds
 * only when the number carries its own international prefix. On failure it calls
 * recoverFromException, which asks CountryCodeFinder for a region and parses again. If every
 * attempt fails, countryCode and remaining stay null. equals and hashCode compare the parsed
 * parts, and equals also accepts a plain String by parsing it first.
 */
package com.domain.sinodynamic.tng.consumer.model;

import com.domain.sinodynamic.tng.consumer.util.CountryCodeFinder;
import com.domain.sinodynamic.tng.consumer.util.Log;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class MyPhoneNumber {
    private static final String TAG = "MyPhoneNumber";
    public static final String PLUS1 = "+";
    /**
     * This is the full-width plus sign; hasPlusSign treats it the same as the ASCII one.
     */
    public static final String PLUS2 = "＋";
    public static final String HK = "HK";
    private String countryCode; // e.g. 86
    private String remaining;   // e.g. 13912345678.
    /**
     * rawNumber holds the input unchanged; equals compares it before it compares the parsed parts.
     */
    private String rawNumber;

    public MyPhoneNumber(String rawNumber){
        this.rawNumber = rawNumber;
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            // With an empty default region, parse throws unless the number names its own country.
            // For example, "+86 139 1234 5678" gives countryCode "86" and remaining "13912345678".
            Phonenumber.PhoneNumber pn = util.parse(rawNumber, "");
            countryCode = Integer.toString(pn.getCountryCode());
            remaining = Long.toString(pn.getNationalNumber());
        } catch (NumberParseException e) {
            recoverFromException(rawNumber);
        }
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getRemaining() {
        return remaining;
    }

    public String getRawNumber() {
        return rawNumber;
    }

    /**
     * Runs only after the region-less parse has failed. A number without a plus sign is parsed
     * again only when the finder maps it to HK. A number with a plus sign is parsed again with
     * whatever region the finder returns. Failed attempts are logged or printed and leave
     * countryCode and remaining unchanged. If no finder instance exists, no parsing happens.
     */
    public void recoverFromException(String phoneNumber) {
        CountryCodeFinder cf = CountryCodeFinder.getCountryCodeFinder();
        if (cf == null) {
            Log.d(TAG, "countryCodeFinder not available");
        } else {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            if (!hasPlusSign(phoneNumber)) {
                // the phone number does not have country code and it comes with invalid format such as 021-12345678
                CountryInfo ci= cf.findCountryInfoFromRawPhoneNumber(phoneNumber);
                if(ci!=null && HK.equals(ci.getTwoLettersName())) {
                    try {
                        Phonenumber.PhoneNumber pn = util.parse(phoneNumber, HK);
                        countryCode = Integer.toString(pn.getCountryCode());
                        remaining = Long.toString(pn.getNationalNumber());
                    } catch (NumberParseException e) {
                        e.printStackTrace();
                        Log.d(TAG, "parse with region HK failed");
                    }
                }
            } else {
                // this phone number has a country code but a format the region-less parse could not handle
                CountryInfo ci = cf.findCountryInfoFromRawPhoneNumber(phoneNumber);
                if (ci != null) {
                    try {
                        Phonenumber.PhoneNumber pn = util.parse(phoneNumber, ci.getTwoLettersName());
                        countryCode = Integer.toString(pn.getCountryCode());
                        remaining = Long.toString(pn.getNationalNumber());
                    } catch (NumberParseException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            phoneNumber.replaceAll("[^0-9]","");
        }
    }

    /**
     * Returns false for null; otherwise it looks for either plus sign anywhere in the string, not
     * only at the start.
     */
    public static boolean hasPlusSign(String phoneNumber) {
        if (phoneNumber == null)
            return false;
        return phoneNumber.contains(PLUS1) || phoneNumber.contains(PLUS2);
    }

    @Override
    public String toString() {
        return "MyPhoneNumber{" +
                "countryCode='" + countryCode + '\'' +
                ", remaining='" + remaining + '\'' +
                ", rawNumber='" + rawNumber + '\'' +
                '}';
    }

    /**
     * Hashes only countryCode and remaining, so two numbers written differently but parsed to the
     * same parts get the same hash.
     */
    @Override
    public int hashCode() {
        int result = countryCode != null ? countryCode.hashCode() : 0;
        result = 31 * result + (remaining != null ? remaining.hashCode() : 0);
        return result;
    }

    /**
     * A String argument is turned into a new MyPhoneNumber and compared with this one, so
     * "+8613912345678" can equal an instance built from "+86 139 1234 5678". Any other type of
     * argument is unequal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean ret = true;
        if (obj instanceof String) {
            MyPhoneNumber other = new MyPhoneNumber((String)obj);
            return other.equals(this);
        } else if (obj instanceof MyPhoneNumber) {
            MyPhoneNumber other = (MyPhoneNumber)obj;
            // When both raw strings are non-null and identical, the method returns true without
            // looking at the parsed parts.
            if (this.rawNumber!=null && other.rawNumber!=null) {
                if (this.rawNumber.equals(other.rawNumber))
                    return true;
            }
            // countryCode is compared first, with null equal only to null; remaining is checked
            // only when the codes match.
            if (this.countryCode == null) {
                ret = other.countryCode == null ? true : false;
            } else {
                ret = this.countryCode.equals(other.countryCode) ? true : false;
            }

            if (ret) {
                if (this.remaining == null) {
                    ret = other.remaining == null ? true : false;
                } else {
                    ret = this.remaining.equals(other.remaining) ? true : false;
                }
            }
        } else {
            ret = false;
        }
        return ret;
    }
}
