/*
 * Sends the push token held in arg1 to M800 and maps the management callback response to an
 * APIResultEntity. Its status is SUCCESS or FAIL, following isSuccess. When a successful result
 * reaches handleItem, the same token is stored through the GCM repo before the base handling runs.
 */
package com.domain.sinodynamic.tng.consumer.interactor.m800;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.m800.M800ManagementCallbackResponse;
import com.domain.sinodynamic.tng.consumer.repository.DeprecatedGCMRepo;
import com.domain.sinodynamic.tng.consumer.repository.M800Repo;
import com.domain.sinodynamic.tng.consumer.util.Log;

import rx.Observable;
import rx.functions.Func1;

public class UpdatePushTokenForM800 extends M800CallbackResponseUseCase<M800Repo> {
	private static final String TAG = "UpdatePushTokenForM800";
	private DeprecatedGCMRepo gcmRepo;

	public UpdatePushTokenForM800(M800Repo repository,
	                              DeprecatedGCMRepo gcmRepo,
	                              ThreadExecutor threadExecutor,
	                              PostExecutionThread postExecutionThread) {
		super(repository, "UPDATE_PUSH_TOKEN_FOR_M800", threadExecutor, postExecutionThread);
		this.gcmRepo = gcmRepo;
	}

	@Override
	protected Observable<? extends APIResultEntity> createSourceObservable() {
		// Thrown at once while the observable is built, not delivered as onError.
		if (arg1 == null) {
			throw new IllegalArgumentException("Push Token cannot be null");
		}
		return repo.updatePushToken(arg1).map(
				new Func1<M800ManagementCallbackResponse, APIResultEntity>() {
					@Override
					public APIResultEntity call(M800ManagementCallbackResponse m800ManagementCallbackResponse) {
						// Unlike SetupM800 and SignUpM800, this clears the no-need-to-handle flag
						// on the generated result.
						return generateNoNeedToHandleAPIResult()
								.setNoNeedToHandle(false)
								.setDataObj(m800ManagementCallbackResponse)
								.setProcessStatus(m800ManagementCallbackResponse.isSuccess() ?
								                  APIResultEntity.ProcessStatus.SUCCESS :
								                  APIResultEntity.ProcessStatus.FAIL)
								;
					}
				}
		);
	}

	@Override
	public Observable<? extends APIResultEntity> handleItem(APIResultEntity apiResultEntity) {
		Log.d(TAG, String.format("handleItem is success save token in local preference result: %s %s", apiResultEntity.isProcessSuccess(), this.arg1));
		// Only a successful update is stored, so a failed one leaves the previously saved
		// registration id untouched.
		if(apiResultEntity.isProcessSuccess()) {
			gcmRepo.storeRegistrationId(this.arg1);
		}
		return super.handleItem(apiResultEntity);
	}
}
