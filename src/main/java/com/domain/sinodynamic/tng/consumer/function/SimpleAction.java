/*
 * Transforms a value of type T into a value of the same type.
 */
package com.domain.sinodynamic.tng.consumer.function;

public interface SimpleAction<T> {
    T call(T object);
}
