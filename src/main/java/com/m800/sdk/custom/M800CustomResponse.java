package com.m800.sdk.custom;

import java.util.Map;

/**
 * Response from a particular server. Fields and format can differ depending on the server.
 */
public abstract class M800CustomResponse {

    /**
     * Developers are responsible to derive JSON format and parse payload into proper data structure.
     */
    public String getPayload() {
        // Null by default; M800CustomResponseImpl returns the JSON of the received response.
        return null;
    }

    /**
     * Attributes of this response.
     */
    public abstract Map<String, String> getAttributes();

    /**
     * Server id who sent this response.
     */
    public abstract String getFrom();
}
