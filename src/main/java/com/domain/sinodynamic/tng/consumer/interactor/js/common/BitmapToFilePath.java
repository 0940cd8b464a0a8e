/*
 * Writes the bitmap held in the object argument to the file named by the first argument, then
 * returns that file's absolute path as the result data. The write runs lazily at subscription
 * through fromCallable.
 */
package com.domain.sinodynamic.tng.consumer.interactor.js.common;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.SharpAPIUseCase;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.BitmapWrapper;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

import java.io.File;
import java.util.concurrent.Callable;

import rx.Observable;

public class BitmapToFilePath extends SharpAPIUseCase<BaseRepo> {

	public BitmapToFilePath(BaseRepo baseRepo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
		super(baseRepo, "BITMAP_TO_FILE_PATH", threadExecutor, postExecutionThread);
	}

	@Override
	protected Observable<? extends APIResultEntity> createSourceObservable() {
		return Observable.fromCallable(new Callable<APIResultEntity>() {
			@Override
			public APIResultEntity call() throws Exception {
				// A null path makes the File constructor throw NullPointerException, which reaches
				// subscribers as a stream error.
				File targetFile = new File(arg1);
				// The object argument must be a BitmapWrapper, or the cast fails with
				// ClassCastException.
				typedRepo.writeBitmapToFile((BitmapWrapper) getObjArg1(), targetFile);
				return generateNoNeedToHandleAPIResult().setData(targetFile.getAbsolutePath());
			}
		});

	}
}
