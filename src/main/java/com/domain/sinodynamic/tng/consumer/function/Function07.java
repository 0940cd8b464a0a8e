/*
 * Function that maps seven typed arguments to a result of type R.
 */
package com.domain.sinodynamic.tng.consumer.function;

public interface Function07<T0,T1,T2,T3,T4,T5,T6,R> extends Function {
    R call(T0 t0,T1 t1,T2 t2,T3 t3,T4 t4,T5 t5,T6 t6);
}
