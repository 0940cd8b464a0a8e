/*
 * Loads a bitmap through the repository from the file path in the first argument. It returns the
 * bitmap as the data object of a result marked as needing no further handling. The work runs
 * inside fromCallable, so nothing is read until subscription and failures surface as stream
 * errors.
 */
package com.domain.sinodynamic.tng.consumer.interactor.js.common;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.SharpAPIUseCase;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.BitmapWrapper;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.util.TextUtils;

import java.util.concurrent.Callable;

import rx.Observable;

public class BitmapPathToBitmapWrapper extends SharpAPIUseCase<BaseRepo> {
	public BitmapPathToBitmapWrapper(BaseRepo baseRepo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
		super(baseRepo, "COMMON_JS_BITMAP_PATH_TO_BITMAP_WRAPPER", threadExecutor, postExecutionThread);
	}

	@Override
	protected Observable<? extends APIResultEntity> createSourceObservable() {
		return Observable.fromCallable(new Callable<APIResultEntity>() {
			@Override
			public APIResultEntity call() throws Exception {
				// A null or empty path raises IllegalArgumentException inside the callable, and
				// subscribers receive it through onError rather than as a thrown exception.
				if (TextUtils.isEmpty(arg1))
					throw new IllegalArgumentException("Bitmap path is null");
				BitmapWrapper bitmapWrapper = typedRepo.fromPathToBitmap(arg1);
				return generateNoNeedToHandleAPIResult().setDataObj(bitmapWrapper);
			}
		});

	}
}
