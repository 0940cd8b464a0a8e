/*
 * Provides one lazily created PhoneNumberMatcher holding a CountryCodeFinder. The synchronized
 * factory builds it on the first call only, and later calls ignore their argument.
 */
package com.ellanix.tng.lib.friendlist.domain.utils;

import com.domain.sinodynamic.tng.consumer.util.CountryCodeFinder;

public class PhoneNumberMatcher {
    private static PhoneNumberMatcher instance;
    private CountryCodeFinder countryCodeFinder;

    synchronized public static PhoneNumberMatcher getPhoneNumberMatcher(CountryCodeFinder countryCodeFinder) {
        if (instance == null) {
            instance = new PhoneNumberMatcher(countryCodeFinder);
        }
        return instance;
    }

    private PhoneNumberMatcher(CountryCodeFinder countryCodeFinder) {
        this.countryCodeFinder = countryCodeFinder;
    }

    public static boolean isTwoNumberMatch() {
        return false;
    }
}
