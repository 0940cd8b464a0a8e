/*
 * Adapts the library RateTableManager to the IM800RateManager interface. Per-country rate lists
 * are built from library items, named from the country table for a language, and sorted by country
 * code. They are cached per language in one map for off-net calls and another for every other
 * type. The library's update callback clears both caches and notifies registered listeners on the
 * main thread. Cost, SMS-count and update queries delegate to RateTableManager after mapping the
 * charging type by enum name.
 */
package com.m800.sdk.rate.impl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.m800.sdk.rate.IM800CountryRateInfo;
import com.m800.sdk.rate.IM800RateManager;
import com.elvavo.Log;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.DBCountry;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.elvavo.utils.RateTableManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class M800RateManagerImpl implements IM800RateManager, RateTableManager.RateListener{
    private static final String logTag = M800RateManagerImpl.class.getSimpleName();

    /**
     * Guarded by its own monitor, separate from the instance lock that protects the caches.
     */
    private final Set<IM800RateTableListener> rateTableListeners = new HashSet<>();

    /**
     * Keyed by trimmed language code; SMS and every type other than OFFNET_CALL share this cache.
     */
    private Map<String, List<IM800CountryRateInfo>> smsRateInfoCache = new HashMap<>();
    private Map<String, List<IM800CountryRateInfo>> offnetCallRateInfoCache = new HashMap<>();

    private Context context;

    public M800RateManagerImpl(Context context) {
        // Registers this instance as the library's rate listener, so onRateTableUpdated clears the
        // caches after library updates.
        RateTableManager.setRateListener(this);

        this.context = context;
    }

    private IElvavoConnect elvavoConnect;

    public synchronized void setElvavoConnect(IElvavoConnect elvavoConnect) {
        this.elvavoConnect = elvavoConnect;
    }

    private IElvavoConnect getElvavoConnect() {
        return this.elvavoConnect;
    }

    @Override
    public synchronized List<IM800CountryRateInfo> getRateInfoItems(ChargingRateType type, String languageCode) {
        List<IM800CountryRateInfo> result = null;

        // An empty language code or a null type returns null, not an empty list, unlike
        // filterRateInfoItems.
        if(TextUtils.isEmpty(languageCode) || type == null) {
            return result;
        }
        languageCode = languageCode.trim();

        if(type == IM800RateManager.ChargingRateType.OFFNET_CALL) {
            result = offnetCallRateInfoCache.get(languageCode);
        } else {
            result = smsRateInfoCache.get(languageCode);
        }

        // An empty cached list is treated as a miss and rebuilt.
        if(result != null && !result.isEmpty()) {
            return result;
        }

        result = new ArrayList<>();

        // All library items of the mapped type are fetched and then grouped below by country code.
        List<RateTableManager.RateInfoItem> rateInfoItems = RateTableManager.getRateInfoItem(this.context, null, toLibraryChargingRateType(type));

        Map<String, DBCountry> countryMap;
        // languageCode can be empty here only when the argument was whitespace; for example " "
        // trims to "", gets an empty map and then falls back to English.
        if(!TextUtils.isEmpty(languageCode)) {
            countryMap = ManagedObjectFactory.Country.getCountryMapByLanguage(languageCode);
        } else {
            countryMap = new HashMap<>();
        }

        //Use English countries name as default
        if(countryMap.isEmpty()) {
            // A language with no country rows also gets English names.
            countryMap = ManagedObjectFactory.Country.getCountryMapByLanguage("en");
        }

        if(rateInfoItems != null) {
            // Groups items per country code, keeping encounter order within each list; items with
            // an empty code are dropped.
            Hashtable<String, List<M800RateInfoItem>> countryRateInfoItemMap = new Hashtable<>();

            for(RateTableManager.RateInfoItem rateInfoItem : rateInfoItems) {
                String countryCode = rateInfoItem.getCountryCode();

                if(TextUtils.isEmpty(countryCode)) {
                    continue;
                }

                List<M800RateInfoItem> same = null;
                if(countryRateInfoItemMap.containsKey(countryCode)) {
                    same = countryRateInfoItemMap.get(countryCode);
                } else {
                    same = new ArrayList<>();
                    countryRateInfoItemMap.put(countryCode, same);
                }

                same.add(new M800RateInfoItem(rateInfoItem.getTitle(), rateInfoItem.getMessages(),
                        type, rateInfoItem.getRate(), rateInfoItem.getConnectionFee(), rateInfoItem.isBlocked()));
            }

            // Hashtable key order is arbitrary, which is why the result is sorted afterwards.
            for(String countryCode : countryRateInfoItemMap.keySet()) {
                List<M800RateInfoItem> currently = countryRateInfoItemMap.get(countryCode);

                DBCountry country = countryMap.get(countryCode);
                // A country missing from the name map gets a null name.
                String countryName = null;

                if(country != null) {
                    countryName = country.getName();
                }

                result.add(new M800CountryRateInfo(countryCode, countryName, currently.toArray(new M800RateInfoItem[currently.size()]), type));
            }
        }

        // Lists with zero or one entry are neither sorted nor cached, so they are rebuilt on every
        // call.
        if(result.size() > 1) {
            Collections.sort(result, new Comparator<IM800CountryRateInfo>() {
                @Override
                public int compare(IM800CountryRateInfo m1, IM800CountryRateInfo m2) {
                    // The order is by country code string, for example "HK" before "US"; names
                    // play no part.
                    return m1.getCountryCode().compareTo(m2.getCountryCode());
                }
            });

            //Only cache more than one item
            if(type == IM800RateManager.ChargingRateType.OFFNET_CALL) {
                offnetCallRateInfoCache.put(languageCode, result);
            } else {
                smsRateInfoCache.put(languageCode, result);
            }
        }

        return result;
    }

    @Override
    public List<IM800CountryRateInfo> filterRateInfoItems(String filter, ChargingRateType type, String languageCode) {
        List<IM800CountryRateInfo> result = new ArrayList<>();

        // Unlike getRateInfoItems, invalid input returns an empty list here.
        if(TextUtils.isEmpty(filter) || TextUtils.isEmpty(languageCode) || type == null) {
            return result;
        }

        // The filter is trimmed and upper-cased, so " hk " becomes "HK"; it is matched with contains
        // against the upper-cased country name (when there is one) and the country code.
        filter = filter.trim().toUpperCase();
        languageCode = languageCode.trim();

        // Goes through the synchronized getRateInfoItems, so a call here may also fill the cache.
        for(IM800CountryRateInfo rateInfoItem: getRateInfoItems(type, languageCode)) {
            // Country codes are compared as stored, not upper-cased, so a lowercase code never
            // matches the upper-cased filter.
            if((rateInfoItem.getCountryName() != null && rateInfoItem.getCountryName().toUpperCase().contains(filter)) || rateInfoItem.getCountryCode().contains(filter)) {
                Log.d(logTag, "Matched: " + rateInfoItem.getCountryName() + " " + rateInfoItem.getCountryCode());
                result.add(rateInfoItem);
            }
        }

        return result;
    }

    @Override
    public float getCostForSMS(String phoneNumber, String messageBody) {
        // The fee uses the number's SMS rate values and the count of SMS needed for the body, not
        // the body length.
        int smsCount = requiredNumberOfSMSForString(phoneNumber, messageBody);

        return RateTableManager.calculateFee(RateTableManager.getRateValues(phoneNumber, toLibraryChargingRateType(IM800RateManager.ChargingRateType.SMS)), smsCount);
    }

    @Override
    public float getCostForCall(String calleePhoneNumber, long second) {
        // The call duration in seconds is passed to calculateFee as the quantity.
        return RateTableManager.calculateFee(RateTableManager.getRateValues(calleePhoneNumber, toLibraryChargingRateType(IM800RateManager.ChargingRateType.OFFNET_CALL)), second);
    }

    @Override
    public int requiredNumberOfSMSForString(String phoneNumber, String msg) {
        int count = 0;

        // The first country code matched for the number wins; if there is none, the origin country
        // code is used.
        String[] countryCodes = getCountryCodesFromNumber(phoneNumber);

        String countryCode;

        if (countryCodes != null && countryCodes.length > 0) {
            countryCode = countryCodes[0];
        } else {
            countryCode = getOriginCountryCode();
        }

        // An empty message counts as 0 SMS without a database lookup.
        if(!msg.isEmpty()) {
            count = ElvavoDatabase.SMSConfig.getSMSCount(countryCode, msg);
        }

        return count;
    }

    @Override
    public float[] getRateValues(String phoneNumber, ChargingRateType type) {
        return RateTableManager.getRateValues(phoneNumber, toLibraryChargingRateType(type));
    }

    @Override
    public boolean needUpdate() {
        return RateTableManager.needUpdate();
    }

    @Override
    public boolean isDataUpdating() {
        return RateTableManager.isDataUpdating();
    }

    private String getOriginCountryCode() {
        return RateTableManager.getOriginCountryCode();
    }

    @Override
    public void update(Context context) {
        // Passes the connection last given to setElvavoConnect, which is null until that method is
        // called.
        RateTableManager.update(context, getElvavoConnect());
    }

    private String[] getCountryCodesFromNumber(String phoneNumber) {
        return RateTableManager.getCountryCodeFromIncompleteNumber(phoneNumber);
    }

    @Override
    public boolean addRateTableListener(IM800RateTableListener listener) {
        boolean added;
        // Listeners are kept in a HashSet, so adding the same listener twice returns false the
        // second time.
        try {
            synchronized (rateTableListeners) {
                added = rateTableListeners.add(listener);
            }
        } catch (Exception e) {
            Log.e(logTag, "Add credit listener failed. ", e);
            added = false;
        }

        return added;
    }

    @Override
    public boolean removeRateTableListener(IM800RateTableListener listener) {
        boolean removed;
        try {
            synchronized (rateTableListeners) {
                removed = rateTableListeners.remove(listener);
            }
        } catch (Exception e) {
            Log.e(logTag, "Remove credit listener failed. ", e);
            removed = false;
        }

        return removed;
    }

    /**
     * Maps by enum constant name; a name missing from the library enum yields null.
     */
    private RateTableManager.ChargingRateType toLibraryChargingRateType(@NonNull IM800RateManager.ChargingRateType type) {
        RateTableManager.ChargingRateType libraryType = null;
        for(RateTableManager.ChargingRateType mayBe: RateTableManager.ChargingRateType.values()) {
            if(type.name().equals(mayBe.name())) {
                libraryType = mayBe;
                break;
            }
        }

        return libraryType;
    }

    @Override
    public void onRateTableUpdated() {
        Log.d(logTag,"Rate table updated");

        // Locking this matches the synchronized getRateInfoItems, so a rebuild in progress ends
        // before the clear or starts after it.
        synchronized (this) {
            offnetCallRateInfoCache.clear();
            smsRateInfoCache.clear();
        }

        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (rateTableListeners) {
                    // Iterating a copy lets a listener add or remove listeners during its callback
                    // without a ConcurrentModificationException.
                    for (IM800RateTableListener listener : new ArrayList<>(rateTableListeners)) {
                        listener.onRateTableUpdated(M800RateManagerImpl.this);
                    }
                }
            }
        });
    }
}
