package com.m800.sdk.rate;

/**
 * One rate line of a country (e.g. mobile or fixed line).
 */
public interface IM800RateInfoItem {
    String getTitle();

    String[] getMessages();

    float getRate();

    float getConnectionFee();

    IM800RateManager.ChargingRateType getType();

    boolean isBlocked();
}
