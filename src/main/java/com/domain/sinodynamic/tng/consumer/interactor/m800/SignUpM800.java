/*
 * Signs up with M800 through the repo using arg1, arg2 and a Boolean object argument. Each
 * response becomes an APIResultEntity that carries the response as data and its isSuccess value as
 * the process status.
 */
package com.domain.sinodynamic.tng.consumer.interactor.m800;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.M800Repo;

import rx.Observable;

public class SignUpM800 extends M800CallbackResponseUseCase<M800Repo> {

	public SignUpM800(M800Repo repo,
	                  ThreadExecutor threadExecutor,
	                  PostExecutionThread postExecutionThread) {
		super(repo, "SIGN_UP_M800", threadExecutor, postExecutionThread);
	}

	@Override
	protected Observable<? extends APIResultEntity> createSourceObservable() {

		// A non-Boolean object argument throws ClassCastException here, while the observable is
		// being built.
		return repo.signUpM800(arg1, arg2, (Boolean)getObjArg1())
				.map(
						response -> generateNoNeedToHandleAPIResult()
								.setDataObj(response)
								.setProcessStatus(response.isSuccess())
				)
				;
	}

}
