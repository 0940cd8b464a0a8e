/*
 * Function that maps three typed arguments to a result of type R.
 */
package com.domain.sinodynamic.tng.consumer.function;

public interface Function03<T0,T1,T2,R> extends Function {
    R call(T0 t0,T1 t1,T2 t2);
}
