/*
 * Adapts a received ElvavoResponse to the public M800CustomResponse type; the request manager
 * builds one per reply before passing it to onResponse.
 */
package com.m800.sdk.custom.impl;

import com.google.common.base.MoreObjects;
import com.m800.sdk.custom.M800CustomResponse;
import com.elvavo.channel.packet.ElvavoResponse;

import java.util.Map;

/**
 * Copies from, attributes and JSON out of the ElvavoResponse when constructed. Later getters return
 * these stored references.
 */
class M800CustomResponseImpl extends M800CustomResponse {

    private String from;
    private Map<String, String> attributes;
    /**
     * Holds the response JSON, overriding the base class's null payload.
     */
    private String payload;

    M800CustomResponseImpl(ElvavoResponse response) {
        from = response.getFrom();
        attributes = response.getChildElementAttributes();
        payload = response.getJson();
    }

    @Override
    public String getFrom() {
        return from;
    }

    @Override
    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public String getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        // The Guava helper renders, for example, M800CustomResponseImpl{from=a, attributes={k=v},
        // payload=null}.
        return MoreObjects.toStringHelper(this)
                .add("from", from)
                .add("attributes", attributes)
                .add("payload", payload)
                .toString();
    }
}
