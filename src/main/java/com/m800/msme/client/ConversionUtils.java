/*
 * Converts between native StringList and StringMap objects and Java List, Map and Bundle. The
 * methods that read from native types accept null and return an empty result. fromBundle and
 * toStringMap read their argument without a null check, and neither copies null values into the
 * StringMap.
 */
package com.m800.msme.client;

import android.os.Bundle;

import com.m800.msme.jni.MSMEUtils;
import com.m800.msme.jni.StringList;
import com.m800.msme.jni.StringMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class ConversionUtils {

    /**
     * Copies by index in native order, so the Java list keeps the same element order.
     */
    @Nonnull
    public static List<String> toList(StringList stringList) {
        List<String> result = new ArrayList<>();
        if (null != stringList) {
            for (int i = 0; i < stringList.size(); i++) {
                String key = stringList.get(i);
                result.add(key);
            }
        }
        return result;
    }

    /**
     * Keys come from MSMEUtils.keys and each value is then looked up again by key. The result is a
     * HashMap, so key order is not kept.
     */
    @Nonnull
    public static Map<String, String> toJavaMap(StringMap stringMap) {
        Map<String, String> result = new HashMap<>();
        if (null != stringMap && !stringMap.empty()) {
            StringList keys = MSMEUtils.keys(stringMap);
            List<String> javaKeys = toList(keys);
            for (String key : javaKeys) {
                String value = stringMap.get(key);
                result.put(key, value);
            }
        }
        return result;
    }

    @Nonnull
    public static Bundle toBundle(StringMap stringMap) {
        Bundle bundle = new Bundle();

        if (null != stringMap && !stringMap.empty()) {
            StringList keys = MSMEUtils.keys(stringMap);
            List<String> javaKeys = toList(keys);
            for (String key : javaKeys) {
                String value = stringMap.get(key);
                bundle.putString(key, value);
            }
        }

        return bundle;
    }

    /**
     * Non-String values are stored in text form through String.valueOf: an Integer 5 becomes "5"
     * and a Boolean true becomes "true". Keys with null values are left out.
     */
    public static StringMap fromBundle(Bundle bundle) {
        StringMap result = new StringMap();
        for (String key : bundle.keySet()) {
            Object o = bundle.get(key);
            if (o != null) {
                if (o instanceof String) {
                    result.set(key, (String) o);
                } else {
                    result.set(key, String.valueOf(o));
                }
            }
        }
        return result;
    }

    /**
     * Null values are skipped, so a map of "a" to null yields an empty StringMap.
     */
    public static StringMap toStringMap(Map<String, String> javaMap) {
        StringMap stringMap = new StringMap();
        for (String key : javaMap.keySet()) {
            String value = javaMap.get(key);
            if (value != null) {
                stringMap.set(key, value);
            }
        }
        return stringMap;
    }
}
