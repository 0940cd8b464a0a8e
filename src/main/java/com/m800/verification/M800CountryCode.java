package com.m800.verification;

/**
 * A country of the country list: its ISO letters (e.g. "HK") and its calling code (e.g. 852).
 * Read with Gson from the countries asset.
 */
public class M800CountryCode {
    private String countryCode;
    private int callCode;
    private String countryName;

    public M800CountryCode(String countryCode, int callCode, String countryName) {
        this.countryCode = countryCode;
        this.callCode = callCode;
        this.countryName = countryName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public int getCallCode() {
        return callCode;
    }

    public String getCountryName() {
        return countryName;
    }

    @Override
    public String toString() {
        return countryCode + " +" + callCode;
    }
}
