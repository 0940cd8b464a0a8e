/*
 * Loads a bitmap and its EXIF orientation from the Uri in the first object argument. When no
 * bitmap is returned, it decodes a Base64-encoded asset file instead and sets the orientation to
 * 1. The bitmap is emitted as the data object and the orientation as the arbitrary object.
 */
package com.domain.sinodynamic.tng.consumer.interactor.js.common;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.SharpAPIUseCase;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.BitmapWrapper;
import com.domain.sinodynamic.tng.consumer.net.http.block.Uri;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

import java.util.concurrent.Callable;

import rx.Observable;

public class UriToBitmapWrapper extends SharpAPIUseCase<BaseRepo> {
	public UriToBitmapWrapper(BaseRepo repo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread ) {
		super(repo, "URI_TO_BITMAP_WRAPPER", threadExecutor, postExecutionThread);
	}

	@Override
	protected Observable<? extends APIResultEntity> createSourceObservable() {
		return Observable.fromCallable(new Callable<APIResultEntity>() {
			@Override public APIResultEntity call() throws Exception {
				BitmapWrapper bitmapWrapper = typedRepo.getBitmapFromUri((Uri) getObjArg1());
				// The same Uri is read a second time for the orientation, separately from the
				// bitmap load.
				Integer orientation = typedRepo.getImageExifOrientation((Uri) getObjArg1());
				// Fall back to the bundled asset image when the URI yields no bitmap
				if (bitmapWrapper == null) {
					String cacert2 = typedRepo.readStringFromAssetFile("cacert2.raaaw");
					byte[] bytes = typedRepo.decodeBase64String(cacert2);
					bitmapWrapper = typedRepo.decodeByteArray(bytes);
					// This overrides whatever orientation was read from the Uri, since the bitmap
					// no longer comes from it.
					orientation = 1;
				}
				// Status is false when even the fallback yields no wrapper or a wrapper without a
				// bitmap object.
				return generateNoNeedToHandleAPIResult().setDataObj(bitmapWrapper).setArbitraryObj(orientation)
						.setProcessStatus(bitmapWrapper != null && bitmapWrapper.getBitmapObject() != null);
			}
		});
	}
}
