/*
 * Converts the Uri in the first object argument to a Base64 string through the repository and
 * emits that string as the data. The process status is true only when the string is non-empty.
 */
package com.domain.sinodynamic.tng.consumer.interactor.js.common;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.SharpAPIUseCase;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.net.http.block.Uri;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.util.TextUtils;

import java.util.concurrent.Callable;

import rx.Observable;

public class UriToBase64 extends SharpAPIUseCase<BaseRepo> {
	public UriToBase64(BaseRepo baseRepo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread ) {
		super(baseRepo, "URI_TO_BASE64", threadExecutor, postExecutionThread);
	}

	@Override
	protected Observable<? extends APIResultEntity> createSourceObservable() {
		return Observable.fromCallable(new Callable<APIResultEntity>() {
			@Override public APIResultEntity call() throws Exception {
				String base64Str = typedRepo.fromURIToBase64Str((Uri) getObjArg1());
				// Example: a null or empty string gives status false, but that value is still set
				// as the data.
				return generateNoNeedToHandleAPIResult().setProcessStatus(!TextUtils.isEmpty(base64Str)).setData(base64Str);
			}
		});
	}
}
