/*
 * Declares one method giving the version result as an rx Observable of APIResultEntity.
 */
package com.domain.sinodynamic.tng.consumer.repository;

import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;

import rx.Observable;

public interface VersionSource {
    Observable<APIResultEntity> getVersion();
}
