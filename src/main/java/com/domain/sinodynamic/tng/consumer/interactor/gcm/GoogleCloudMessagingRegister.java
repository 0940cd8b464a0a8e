/*
 * Registers for push messaging by asking the repository for a registration id from Google Play,
 * using the sender id in the first argument, and then stamps the task key onto the result. The
 * sender id is checked while the source observable is being built. A null id therefore throws at
 * that point instead of arriving as an error in the stream.
 */
package com.domain.sinodynamic.tng.consumer.interactor.gcm;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.SharpAPIUseCase;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.DeprecatedGCMRepo;

import rx.Observable;
import rx.functions.Func1;

public class GoogleCloudMessagingRegister extends SharpAPIUseCase<DeprecatedGCMRepo> {

	public GoogleCloudMessagingRegister(DeprecatedGCMRepo deprecatedGCMRepo, ThreadExecutor threadExecutor,
										PostExecutionThread postExecutionThread) {
		super(deprecatedGCMRepo, "REGISTER_GCM", threadExecutor, postExecutionThread);
	}

	@Override
	protected Observable<? extends APIResultEntity> createSourceObservable() {
		if (getArg1() == null) {
			throw new IllegalArgumentException("Sender id cannot be null");
		}
		return typedRepo.getRegistrationIdFromGooglePlay(getArg1())
				.map(new Func1<APIResultEntity, APIResultEntity>() {
					@Override
					public APIResultEntity call(APIResultEntity apiResultEntity) {
						return apiResultEntity.setTaskKey("REGISTER_GCM").setTaskKey(taskKey);
					}
				});
	}
}
