/*
 * Declares the one factory method that BaseProvider.generate calls for each object.
 */
package com.domain.sinodynamic.tng.consumer.provider;

public interface ObjectProducer<O> {
    O produce();
}
