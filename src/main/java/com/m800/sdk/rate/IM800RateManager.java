package com.m800.sdk.rate;

import android.content.Context;

import java.util.List;

/**
 * Call and SMS rate tables: rates per country, costs and the number of SMS a text needs.
 */
public interface IM800RateManager {
    enum ChargingRateType {
        OFFNET_CALL, SMS
    }

    interface IM800RateTableListener {
        void onRateTableUpdated(IM800RateManager rateManager);
    }

    List<IM800CountryRateInfo> getRateInfoItems(ChargingRateType type, String languageCode);

    List<IM800CountryRateInfo> filterRateInfoItems(String filter, ChargingRateType type, String languageCode);

    float getCostForSMS(String phoneNumber, String messageBody);

    float getCostForCall(String calleePhoneNumber, long second);

    int requiredNumberOfSMSForString(String phoneNumber, String msg);

    float[] getRateValues(String phoneNumber, ChargingRateType type);

    boolean needUpdate();

    boolean isDataUpdating();

    void update(Context context);

    boolean addRateTableListener(IM800RateTableListener listener);

    boolean removeRateTableListener(IM800RateTableListener listener);
}
