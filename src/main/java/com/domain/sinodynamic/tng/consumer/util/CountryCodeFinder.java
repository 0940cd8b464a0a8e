/*
 * Maps phone numbers to country records parsed from a JSON country list. A lazily created
 * singleton parses the list once, in its constructor, into two read-only maps: one keyed by dial
 * prefix and one by two-letter ISO code. A lookup on a number containing a plus sign picks the
 * longest dial prefix that starts at the second character. Otherwise, or when no prefix matches, a
 * bare 8-digit number falls back to the Hong Kong entry. The first getCountryCodeFinder(String)
 * call fixes which JSON is used.
 */
package com.domain.sinodynamic.tng.consumer.util;

import com.domain.sinodynamic.tng.consumer.json.JSONArray;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.CountryInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * It does not matter whether the phone number
 * contains a plus sign. Just need supply the number, it will return the country info.
 */

public class CountryCodeFinder {

    private final static String TAG = "CountryCodeFinder";

    public static final String PLUS1 = "+";
    public static final String PLUS2 = "＋";
    public static final String PLUS_CHARS = PLUS1 + PLUS2;
    /**
     * Character class matching anything except digits and both plus forms, so "+1 (234) 567"
     * cleans to "+1234567".
     */
    public static final String NOT_PLUS_DIGITS = "[^0-9" + PLUS_CHARS + "]";
    public static final String NOT_DIGITS = "[^0-9]";

    // Country code for "Hong Kong" in the ISO 3166 Alpha-2 country code format
    public static final String HK_TWO_LETTER = "HK";

    private volatile boolean initialized = false;

    /**
     * These start as empty mutable maps and are replaced by unmodifiable ones only after a
     * successful parse.
     */
    private volatile Map<String, CountryInfo> twoLetterCountryCodeMap = new HashMap<String, CountryInfo>();
    private volatile Map<String, CountryInfo> dialPrefixMap = new HashMap<String, CountryInfo>();

    private String countryListJson;

    private static CountryCodeFinder instance;

    /**
     * Only the first call's JSON is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static synchronized CountryCodeFinder getCountryCodeFinder(String countryListJson) {
        if(instance == null) {
            instance = new CountryCodeFinder(countryListJson);
        }

        return instance;
    }

    /**
     * Returns null until the one-argument form has run.
     */
    public static synchronized CountryCodeFinder getCountryCodeFinder() {
        return instance;
    }

    private CountryCodeFinder(String countryListJson) {
        this.countryListJson = countryListJson;
        parseCountryList();
    }

    /**
     * Entries go into temporary maps that are published only after the whole list parses, so a
     * JSONException leaves both fields as the initial empty maps.
     */
    private void parseCountryList() {
        try {
            Map<String, CountryInfo> dialPrefixTempMap = new HashMap<String, CountryInfo>();
            Map<String, CountryInfo> twoLetterCountryCodeTempMap = new HashMap<String, CountryInfo>();

            JSONObject countryListObj = new JSONObject(countryListJson);

            JSONArray countries = countryListObj.getJSONArray("country-list");

            JSONObject country;

            for (int i=0; i<countries.length(); i++) {
                country = countries.getJSONObject(i);

                String name = country.getString("name");

                String twoLetterCountryCode = country.getString("iso3166");
                String dialPrefix = country.getString("dialprefix");

                CountryInfo countryInfo = new CountryInfo(name, twoLetterCountryCode, dialPrefix);

                // A repeated dial prefix or ISO code keeps the last entry read, so countries
                // sharing a prefix resolve to only one of them.
                dialPrefixTempMap.put(dialPrefix, countryInfo);

                twoLetterCountryCodeTempMap.put(twoLetterCountryCode, countryInfo);
            }

            twoLetterCountryCodeMap = Collections.unmodifiableMap(twoLetterCountryCodeTempMap);

            dialPrefixMap = Collections.unmodifiableMap(dialPrefixTempMap);

        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // Set even when parsing failed.
        initialized = true;

        Log.d(TAG, String.format("twoLetterCountryCodeMap: %s", twoLetterCountryCodeMap));
        Log.d(TAG, String.format("dialPrefixMap: %s", dialPrefixMap));

    }

    public CountryInfo findCountryInfoFromRawPhoneNumber(String rawPhoneNumber) {
        CountryInfo countryInfo = null;

        if(rawPhoneNumber != null) {
            rawPhoneNumber = rawPhoneNumber.replaceAll(NOT_PLUS_DIGITS, "");

            boolean hasPlusSign = hasPlusSign(rawPhoneNumber);

            if (hasPlusSign) {
                String bestPrefix = null;
                int bestLength = 0;
                // Longest-match scan. With keys "852" and "85", both begin at index 1 of "+85291",
                // and "852" wins by length. Because indexOf reports the first occurrence, it must
                // return exactly 1 for a key to count.
                for (String plusPrefix : dialPrefixMap.keySet()) {
                    String matchPrefix = plusPrefix;

                    // Keys that start with 1 and are longer than one character are compared with
                    // non-digits removed, so "1-868" matches as "1868". The unmodified key is
                    // still kept for the map lookup.
                    if (plusPrefix.indexOf("1") == 0 && plusPrefix.length() > 1) {
                        matchPrefix = plusPrefix.replaceAll(NOT_DIGITS, "");
                    }

                    if (rawPhoneNumber.indexOf(matchPrefix) == 1 && matchPrefix.length() > bestLength) {
                        bestPrefix = plusPrefix;
                        bestLength = matchPrefix.length();
                    }
                }

                if (bestPrefix != null) {
                    return dialPrefixMap.get(bestPrefix);
                }

            }

            // No matching dial prefix: an 8-digit number is taken as a Hong Kong number
            int onlyNumberLength = rawPhoneNumber.replaceAll(NOT_DIGITS, "").length();
            // Reached when there is no plus sign or no prefix matched. Plus signs are dropped
            // before counting digits, and the result is still null if the list has no HK entry.
            if (onlyNumberLength == 8) {
                countryInfo = twoLetterCountryCodeMap.get(HK_TWO_LETTER);
            }
        }


        return countryInfo;
    }

    /**
     * Reads the entire contents of an inputStream and returns them as a String, closing the stream.
     */
    private static String readStreamToString(InputStream inputStream) throws IOException {

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }
        finally {
            if(inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Accepts either the ASCII or the full-width plus; null gives false.
     */
    public static boolean hasPlusSign(String rawPhoneNumber) {
        return rawPhoneNumber != null && (rawPhoneNumber.contains(PLUS1) || rawPhoneNumber.contains(PLUS2));
    }
}
