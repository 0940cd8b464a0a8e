package com.m800.verification;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Phone number information. SDK consumer can get phone number info through
 * {@link M800VerificationManager#getPhoneNumberInfo()}.
 */
public class PhoneNumberInfo {

    private List<M800CountryCode> countryCodes;
    private String defaultPhoneNumber;
    private M800CountryCode defaultCountryCode;

    public PhoneNumberInfo(M800CountryCode defaultCountryCode, String defaultPhoneNumber,
            M800CountryCode[] countryCodes) {
        // Arrays.asList wraps the caller's array without copying it, so later writes to that array
        // show up here. A null array throws NullPointerException.
        this.countryCodes = Arrays.asList(countryCodes);
        this.defaultPhoneNumber = defaultPhoneNumber;
        this.defaultCountryCode = defaultCountryCode;
    }

    /**
     * Get all supported country call codes.
     *
     * @return A non-null immutable list of supported country call codes.
     */
    public List<M800CountryCode> getAllCountryCodes() {
        // Returns a read-only view in the constructor's array order. Writes through it throw
        // UnsupportedOperationException.
        return Collections.unmodifiableList(countryCodes);
    }

    /**
     * Get the first {@link M800CountryCode} which its {@link M800CountryCode#getCallCode()} equals to given parameter.
     *
     * @param callCode
     *            Country call code
     * @return {@link M800CountryCode} if found, null if not found
     */
    public M800CountryCode getCountryCodeWithCallCode(int callCode) {
        // With duplicate call codes, the earliest entry wins.
        for (M800CountryCode countryCode : countryCodes) {
            if (callCode == countryCode.getCallCode())
                return countryCode;
        }
        return null;
    }

    /**
     * Get the first {@link M800CountryCode} who its {@link M800CountryCode#getCountryCode()} equals to given parameter.
     *
     * @param countryInISOCode
     *            Country ISO code
     * @return {@link M800CountryCode} if found, null if not found
     */
    public M800CountryCode getCountryCodeWithCountryIso(String countryInISOCode) {
        for (M800CountryCode countryCode : countryCodes) {
            // The match is case-sensitive, and a null argument throws NullPointerException.
            if (countryInISOCode.equals(countryCode.getCountryCode()))
                return countryCode;
        }
        return null;
    }

    public M800CountryCode getDefaultCountryCode() {
        return defaultCountryCode;
    }

    public String getDefaultPhoneNumber() {
        return defaultPhoneNumber;
    }
}
