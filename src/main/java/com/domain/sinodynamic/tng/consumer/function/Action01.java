/*
 * Callback that takes one argument of type T and returns nothing.
 */
package com.domain.sinodynamic.tng.consumer.function;

public interface Action01<T> {
    void call(T object);
}
