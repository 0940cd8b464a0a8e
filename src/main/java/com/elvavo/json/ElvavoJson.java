/*
 * Supplies one lazily built, shared Jackson ObjectMapper.
 */
package com.elvavo.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ElvavoJson {

    private static volatile ObjectMapper mapper = null;

    /**
     * Synchronized so only one mapper is ever built; it ignores unknown JSON properties when
     * reading and omits null fields when writing.
     */
    public static synchronized ObjectMapper objectMapperWithNonNull() {
        if (mapper == null) {
            mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        }

        return mapper;
    }
}
