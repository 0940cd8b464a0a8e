/*
 * Callback that takes two typed arguments and returns nothing.
 */
package com.domain.sinodynamic.tng.consumer.function;

public interface Action02<T0, T1> {
    void call(T0 t0, T1 t1);
}
