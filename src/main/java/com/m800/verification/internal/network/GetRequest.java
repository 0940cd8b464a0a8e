package com.m800.verification.internal.network;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A GET request: URL, query parameters (in insertion order) and headers.
 */
public class GetRequest {
    private final String url;
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public GetRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
