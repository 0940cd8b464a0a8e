/*
 * Pairs a string key with the generic type captured by Gson's TypeToken, created only through
 * subclasses.
 */
package com.domain.sinodynamic.tng.consumer.util.generic.objkey;

import com.google.gson.reflect.TypeToken;

public class ObjKey<T> extends TypeToken<T> {
    private String key;

    protected ObjKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
