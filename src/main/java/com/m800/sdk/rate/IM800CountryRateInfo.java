package com.m800.sdk.rate;

/**
 * The rates of one country for one charging type.
 */
public interface IM800CountryRateInfo {
    String getCountryCode();

    String getCountryName();

    IM800RateManager.ChargingRateType getType();

    IM800RateInfoItem[] getRateInfoItems();
}
