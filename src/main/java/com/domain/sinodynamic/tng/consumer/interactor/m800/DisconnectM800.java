/*
 * Runs as an M800CallbackResponseUseCase, so the repository is used through the typed repo field
 * without a cast. Each Boolean that disconnectM800 emits is mapped to one APIResultEntity, and an
 * error from the repository passes through map untouched to the subscriber's onError.
 */
package com.domain.sinodynamic.tng.consumer.interactor.m800;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.M800Repo;

import rx.Observable;
import rx.functions.Func1;

/**
 * Disconnects through repo.disconnectM800() and reports the outcome as an APIResultEntity.
 */
public class DisconnectM800 extends M800CallbackResponseUseCase<M800Repo> {
    public DisconnectM800(M800Repo baseRepo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        // DISCONNECT_M800 is the task key that reaches APIUseCase and is also stored by the base
        // constructor.
        super(baseRepo, "DISCONNECT_M800", threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable() {
        // repo is the same object passed in as baseRepo, held with its M800Repo type.
        return repo.disconnectM800()
                .map(new Func1<Boolean, APIResultEntity>() {
                    @Override
                    public APIResultEntity call(Boolean aBoolean) {
                        // The Boolean result becomes the process status directly. Unlike
                        // ConnectM800, no data object is attached.
                        return generateNoNeedToHandleAPIResult()
                                .setProcessStatus(aBoolean);
                    }
                })
                ;
    }
}
