package com.m800.sdk.call;

import javax.annotation.Nonnull;

/**
 * Call Type
 */
public enum M800CallType {

    /**
     * On-net calls
     */
    ONNET,

    /**
     * Off-net calls
     */
    OFFNET;

    /**
     * Converts a string to {@link M800CallType}.
     * Case insensitive
     *
     * @param typeString Call type string
     * @return {@link M800CallType} if the string equals to the one of {@link M800CallType} members name; Null otherwise
     */
    public static M800CallType fromString(@Nonnull String typeString) {
        // Matching is case-insensitive through toUpperCase. Any other string, including an empty
        // one, returns null, and a null argument throws NullPointerException.
        if (typeString.toUpperCase().equals(ONNET.name())) {
            return ONNET;
        } else if(typeString.toUpperCase().equals(OFFNET.name())){
            return OFFNET;
        } else {
            return null;
        }
    }
}
