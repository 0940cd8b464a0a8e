/*
 * Converts an APIResultEntity to a JSON string and back with one shared Gson instance, so text
 * written by serialize can be read again by deserializeAPIResult.
 */
package com.data.ellanix.tng.consumer.cache.serializer;

import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.google.gson.Gson;

/**
 * 使用google的json将APIResultEntity序列化和反序列化的类
 */
public class JsonSerializer {

    private final Gson gson = new Gson();

    public String serialize(APIResultEntity payload) {
        return gson.toJson(payload, APIResultEntity.class);
    }

    public APIResultEntity deserializeAPIResult(String serialized) {
        return gson.fromJson(serialized, APIResultEntity.class);
    }
}
