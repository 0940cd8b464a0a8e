/*
 * Runs M800 setup through the repo inside a deferred observable, so setUpM800 is called only on
 * subscription, with the object argument. The returned Pair maps to an APIResultEntity: the
 * Boolean in first picks SUCCESS or FAIL, and second becomes its data.
 */
package com.domain.sinodynamic.tng.consumer.interactor.m800;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.APIUseCase;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.io.Pair;
import com.domain.sinodynamic.tng.consumer.repository.M800Repo;

import rx.Observable;

public class SetupM800 extends APIUseCase {

	M800Repo m800Repo;

	public SetupM800(M800Repo repo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
		super(repo, "SET_UP_M800", threadExecutor, postExecutionThread);
		m800Repo = repo;
	}

	@Override
	protected Observable<? extends APIResultEntity> createSourceObservable() {
		return Observable.fromCallable(() -> {
			Pair res = m800Repo.setUpM800(getObjArg1());
			// A null first throws NullPointerException on unboxing; a non-Boolean throws
			// ClassCastException, and either ends the stream with an error.
			Boolean first = (Boolean) res.first;
			return generateNoNeedToHandleAPIResult()
					.setProcessStatus(first.booleanValue() ? APIResultEntity.ProcessStatus.SUCCESS : APIResultEntity.ProcessStatus.FAIL)
					.setDataObj(res.second);
		});
	}
}
