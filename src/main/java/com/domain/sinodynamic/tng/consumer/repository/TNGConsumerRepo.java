/*
 * Declares an interface that adds no methods of its own to BaseRepo.
 */
package com.domain.sinodynamic.tng.consumer.repository;

public interface TNGConsumerRepo extends BaseRepo {

}
