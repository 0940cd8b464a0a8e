/*
 * fromCallable defers the checksum work until subscription. Only the data field is filled, and the
 * status is left as generateNoNeedToHandleAPIResult sets it.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Computes a CRC32 string of arg1 through typedRepo and returns it as the result data.
 */
public class GenCRC32 extends SharpAPIUseCase<BaseRepo> {
    public GenCRC32(BaseRepo baseRepo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(baseRepo, "GEN_CRC_32", threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable() {
        return Observable.fromCallable(new Callable<APIResultEntity>() {
            @Override
            public APIResultEntity call() throws Exception {
                // An exception thrown by the repository here reaches the subscriber as an error
                // rather than as a failed result.
                String data = typedRepo.genCRC32(arg1);
                return generateNoNeedToHandleAPIResult().setData(data);
            }
        });
    }
}
