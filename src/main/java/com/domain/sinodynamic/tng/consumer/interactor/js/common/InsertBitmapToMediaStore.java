/*
 * Takes a BitmapWrapper from the first object argument and passes it, with the first and second
 * string arguments, to the repository's media-store insert. The returned URI string is emitted as
 * the result data. A missing wrapper throws before the repository is called.
 */
package com.domain.sinodynamic.tng.consumer.interactor.js.common;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.SharpAPIUseCase;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.BitmapWrapper;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

import java.util.concurrent.Callable;

import rx.Observable;

public class InsertBitmapToMediaStore extends SharpAPIUseCase<BaseRepo> {
	public InsertBitmapToMediaStore(BaseRepo repo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread ) {
		super(repo, "COMMON_JS_INSERT_BITMAP_TO_MEDIA_STORE", threadExecutor, postExecutionThread);
	}

	@Override
	protected Observable<? extends APIResultEntity> createSourceObservable() {
		return Observable.fromCallable(new Callable<APIResultEntity>() {
			@Override public APIResultEntity call() throws Exception {
				BitmapWrapper bitmapWrapper = (BitmapWrapper) getObjArg1();
				// This exception reaches subscribers through onError, not as a result with a false
				// status.
				if (bitmapWrapper == null) throw new IllegalArgumentException("BitmapWrapper == null");
				String outputUri = typedRepo.insertBitmapToMediaStore(bitmapWrapper, getArg1(), getArg2());
				return generateNoNeedToHandleAPIResult().setData(outputUri);
			}
		});
	}
}
