/*
 * Predicate that tests one object of type T and returns true on a match.
 */
package com.domain.sinodynamic.tng.consumer.function;

public interface Matcher<T> {
    boolean match(T object);
}
