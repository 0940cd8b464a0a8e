/*
 * Reads a whole text file, whose path is arg1, through the repository. It emits the contents as
 * the data of one result marked as needing no result handling. The file is read when the
 * observable is subscribed, so setArg1 must be called before then.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.exception.HandleDomainException;
import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import rx.Observable;

public class ReadUTF8FileUseCase extends APIUseCase {
    public ReadUTF8FileUseCase(BaseRepo repository,
                               ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(repository, "READ_UTF8_FILE", threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable() {
        return Observable.fromCallable(new Callable<APIResultEntity>() {
            @Override
            public APIResultEntity call() {
                try {
                    // getArg1 is read inside the callable, so the path used is the one in effect
                    // at subscription time, not when the observable was built.
                    String data = repo.readStringFromFile(new File(getArg1()));
                    return generateNoNeedToHandleAPIResult().setData(data);
                } catch (IOException e) {
                    e.printStackTrace();
                    // The IOException is wrapped in HandleDomainException; thrown inside
                    // fromCallable, it reaches subscribers through onError rather than as a
                    // result.
                    throw new HandleDomainException(e);
                }
            }
        });
    }
}
