/*
 * Value object grouping a country's code, display name, charging type and rate items, as built by
 * the rate manager. There are no setters. The getter returns the stored item array itself, so
 * callers share it.
 */
package com.m800.sdk.rate.impl;

import com.m800.sdk.rate.IM800CountryRateInfo;
import com.m800.sdk.rate.IM800RateInfoItem;
import com.m800.sdk.rate.IM800RateManager;

public class M800CountryRateInfo implements IM800CountryRateInfo {
    private String countryCode;
    private String countryName;
    private M800RateInfoItem[] rateInfoItems;
    private IM800RateManager.ChargingRateType type;

    /**
     * countryName may be null when no country entry matched the code; the items array is stored
     * without a copy.
     */
    public M800CountryRateInfo(String countryCode, String countryName, M800RateInfoItem[] items, IM800RateManager.ChargingRateType type) {
        this.countryCode = countryCode;
        this.rateInfoItems = items;
        this.type = type;
        this.countryName = countryName;
    }

    @Override
    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public String getCountryName() {
        return countryName;
    }

    @Override
    public IM800RateManager.ChargingRateType getType() {
        return type;
    }

    @Override
    public IM800RateInfoItem[] getRateInfoItems() {
        return rateInfoItems;
    }
}
