/*
 * BAction subtype that redeclares the same boolean call(T) and adds no members.
 */
package com.domain.sinodynamic.tng.consumer.function;

public interface PropagateOrNotAction<T> extends BAction<T> {
    @Override
    boolean call(T object);
}
