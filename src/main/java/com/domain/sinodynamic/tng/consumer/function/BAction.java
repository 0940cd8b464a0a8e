/*
 * SinoAction subtype whose call takes one object and returns a boolean.
 */
package com.domain.sinodynamic.tng.consumer.function;

public interface BAction<T> extends SinoAction {
    boolean call(T object);
}
