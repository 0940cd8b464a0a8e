/*
 * Use case that signs the user out of M800 through the repository and reports the outcome as an
 * APIResultEntity under the task key DEACTIVATE_USER_FOR_M800.
 */
package com.domain.sinodynamic.tng.consumer.interactor.m800;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.M800Repo;

import rx.Observable;
import rx.functions.Func1;

public class DeactivateUser extends M800CallbackResponseUseCase<M800Repo> {
    public DeactivateUser(M800Repo baseRepo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(baseRepo, "DEACTIVATE_USER_FOR_M800", threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable() {
        return repo.signOut()
                .map(new Func1<Boolean, APIResultEntity>() {
                    @Override
                    public APIResultEntity call(Boolean aBoolean) {
                        // The Boolean from signOut goes straight to setProcessStatus, so true or
                        // false alone decides the status; no data object is attached to this
                        // result.
                        return generateNoNeedToHandleAPIResult()
                                .setProcessStatus(aBoolean);
                    }
                })
                ;
    }
}
