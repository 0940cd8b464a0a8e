/*
 * Plain holder for a push notification's type, body and string attribute map; the setters store
 * the given values and the getters return them, including the same map reference.
 */
package com.m800.sdk.notification;

import java.util.Map;

public class M800PushNotification {
    private String type;
    private String body;
    private Map<String, String> attributes;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }
}
