/*
 * Function that maps two typed arguments to a result of type R.
 */
package com.domain.sinodynamic.tng.consumer.function;

public interface Function02<T0,T1,R> extends Function {
    R call(T0 t0,T1 t1);
}
