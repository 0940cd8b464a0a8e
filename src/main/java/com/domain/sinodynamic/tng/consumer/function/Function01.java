/*
 * Function that maps one argument of type T to a result of type R.
 */
package com.domain.sinodynamic.tng.consumer.function;

public interface Function01<T,R> extends Function {
    R call(T object);
}
