package com.m800.verification.internal.network;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A POST request: URL, body and headers.
 */
public class PostRequest {
    private final String url;
    private String body;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public PostRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
