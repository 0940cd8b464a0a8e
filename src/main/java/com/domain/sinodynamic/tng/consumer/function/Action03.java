/*
 * Callback that takes three typed arguments and returns nothing.
 */
package com.domain.sinodynamic.tng.consumer.function;

public interface Action03<T0, T1, T2> {
    void call(T0 t0, T1 t1, T2 t2);
}
