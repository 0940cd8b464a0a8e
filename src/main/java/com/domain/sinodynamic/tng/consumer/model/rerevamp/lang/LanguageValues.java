/*
 * Stores one string per language in a HashMap keyed by the shared Lang instances, with one getter
 * per language that reads the map.
 */
package com.domain.sinodynamic.tng.consumer.model.rerevamp.lang;

import java.util.HashMap;
import java.util.Map;

public class LanguageValues {

    Map<Lang, String> map = new HashMap<>();

    /**
     * With this constructor the map stays empty, so every getter returns null.
     */
    public LanguageValues(){}

    /**
     * Null arguments are stored as they are and come back as null from the matching getter.
     */
    public LanguageValues(String enValue, String zhHkValue, String zhCnValue) {
        map.put(Lang.EN, enValue);
        map.put(Lang.ZH_HK, zhHkValue);
        map.put(Lang.ZH_CN, zhCnValue);
    }

    public String getLangValueInEN() {
        return map.get(Lang.EN);
    }

    public String getLangValueInZHHK() {
        return map.get(Lang.ZH_HK);
    }

    public String getLangValueInZHCN() {
        return map.get(Lang.ZH_CN);
    }
}
