/*
 * Lists three location scopes, ALL, FOREIGN and LOCAL, with no further logic.
 */
package com.domain.sinodynamic.tng.consumer.model;

public enum  LocationType {
    ALL,
    FOREIGN,
    LOCAL
}
