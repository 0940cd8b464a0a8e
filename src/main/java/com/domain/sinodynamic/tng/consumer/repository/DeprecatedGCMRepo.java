/*
 * Adds two operations to BaseRepo. One obtains a registration id for a sender as an Observable of
 * APIResultEntity, and the other stores a registration id.
 */
package com.domain.sinodynamic.tng.consumer.repository;

import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;

import rx.Observable;

public interface DeprecatedGCMRepo extends BaseRepo {

    Observable<APIResultEntity> getRegistrationIdFromGooglePlay(String SENDER_ID);

    void storeRegistrationId(String registrationId);

}
