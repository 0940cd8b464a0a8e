package com.domain.sinodynamic.tng.consumer.interactor.js.common;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

/**
 * @class HandleJSCallTakePicture
 * @description Build use case for handling request to take picture
 */
public class HandleJSCallTakePicture extends HandleJSCallUseCase<BaseRepo> {

	/**
	 * The tag key is supplied by the caller rather than fixed, unlike the sibling JS call use
	 * cases.
	 */
	public HandleJSCallTakePicture(BaseRepo repo, String tagkey, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread ) {
		super(repo, tagkey, threadExecutor, postExecutionThread);
	}
}
