package com.domain.sinodynamic.tng.consumer.interfacee.store;

import com.domain.sinodynamic.tng.consumer.json.JSONObject;

import java.util.Map;

/**
 * A named store of string values.
 */
public interface StrStore {
    Map<String, String> getStrMap();

    StrStore put(String key, String value);

    String getStr(String key, String defaultValue);

    StrStore remove(String key);

    JSONObject getStrDeserializeToJSONObject(String key, String defaultValue);

    StrStore removeAll();

    StrStore flushAll();
}
