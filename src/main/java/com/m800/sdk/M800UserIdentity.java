package com.m800.sdk;

/**
 * An identity a user signs up with: a phone number or an identifier from a source network.
 */
public class M800UserIdentity {
    public enum Type {
        PhoneNumber, SourceNetwork
    }

    private final String identifier;
    private final String countryCode;
    private final Type type;
    private String displayName;

    public M800UserIdentity(String identifier, String countryCode, Type type) {
        this.identifier = identifier;
        this.countryCode = countryCode;
        this.type = type;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public Type getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
