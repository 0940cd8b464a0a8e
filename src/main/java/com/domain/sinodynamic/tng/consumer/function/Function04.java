/*
 * Function that maps four typed arguments to a result of type R.
 */
package com.domain.sinodynamic.tng.consumer.function;

public interface Function04<T0,T1,T2,T3,R> extends Function {
    R call(T0 t0,T1 t1,T2 t2,T3 t3);
}
