/*
 * Accepts one value of type T and returns nothing.
 */
package com.domain.sinodynamic.tng.consumer.function;

public interface Consumer<T> {
    void accept(T t);
}
