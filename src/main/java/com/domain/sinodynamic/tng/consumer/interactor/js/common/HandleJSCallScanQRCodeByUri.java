/*
 * Passes the Uri held as the first object argument to the repository's QR scan and emits the
 * returned text as the result data. The scan runs inside a callable, so it happens only when the
 * observable is subscribed. Any exception it throws reaches subscribers through onError.
 */
package com.domain.sinodynamic.tng.consumer.interactor.js.common;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.net.http.block.Uri;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

import java.util.concurrent.Callable;

import rx.Observable;

/**
 * @class HandleJSCallScanQRCodeByUri
 * @description Build use case for collect QR code by URI
 */
public class HandleJSCallScanQRCodeByUri extends HandleJSCallUseCase<BaseRepo> {
	public HandleJSCallScanQRCodeByUri(BaseRepo repo,
									   ThreadExecutor threadExecutor,
									   PostExecutionThread postExecutionThread
	) {
		super(repo, "SCAN_QR_CODE_BY_URI", threadExecutor, postExecutionThread);
	}

	@Override protected Observable<? extends APIResultEntity> createSourceObservable() {
		return Observable.fromCallable(new Callable<APIResultEntity>() {
			@Override public APIResultEntity call() throws Exception {
				// A first object argument that is not a Uri fails this cast, and the exception
				// surfaces through onError.
				final String result = typedRepo.qrCodeScan((Uri) getObjArg1());
				return generateNoNeedToHandleAPIResult().setData(result);
			}
		});
	}
}
