/*
 * Base payload holding the raw JSON text of a push and a map of string meta tags. Its setters and
 * addMetaTag return this for chaining, and the map is created in the constructor so getMetaTag and
 * addMetaTag work from the start.
 */
package com.ellanix.tng.base.m800.rpc;

import com.domain.sinodynamic.tng.consumer.interfacee.m800.IBaseNotificationPayload;

import java.util.HashMap;
import java.util.Map;

/**
 * A base implementation but a default one
 */
public class BaseNotificationPayloadImpl implements IBaseNotificationPayload {

    private String jsonPayload;
    private Map<String, String> metaTags;
    public BaseNotificationPayloadImpl(){
        metaTags = new HashMap<>();
    }

    @Override
    public String getJsonPayload() {
        return jsonPayload;
    }

    @Override
    public String getMetaTag(String key) {
        // Returns null for a tag that was never added.
        return metaTags.get(key);
    }

    @Override
    public BaseNotificationPayloadImpl addMetaTag(String key, String value) {
        metaTags.put(key, value);
        return this;
    }

    public BaseNotificationPayloadImpl setJsonPayload(String jsonPayload) {
        this.jsonPayload = jsonPayload;
        return this;
    }
}
