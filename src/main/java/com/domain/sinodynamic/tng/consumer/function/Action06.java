/*
 * Callback that takes six typed arguments and returns nothing.
 */
package com.domain.sinodynamic.tng.consumer.function;

public interface Action06<T0, T1, T2, T3, T4, T5> {
    void call(T0 t0, T1 t1, T2 t2, T3 t3, T4 t4, T5 t5);
}
