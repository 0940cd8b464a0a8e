/*
 * Clears user-related data from the web string store when JavaScript asks for it, and reports
 * success.
 */
package com.domain.sinodynamic.tng.consumer.interactor.js.common;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

import java.util.concurrent.Callable;

import rx.Observable;

public class HandleJSCallCleanUserCache extends HandleJSCallUseCase<BaseRepo>
{
    public HandleJSCallCleanUserCache(BaseRepo repo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread)
    {
        super(repo, "COMMON_JS_CLEAN_USER_CACHE", threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable()
    {
        return Observable.fromCallable(new Callable<APIResultEntity>()
        {
            @Override
            public APIResultEntity call() throws Exception
            {
                // The clearing is delegated wholly to the store. The process status is set to true
                // only after it returns, so an exception there reaches the subscriber as an error
                // rather than a success result.
                cache.getWebStrStore().cleanUserData();
                return generateNoNeedToHandleAPIResult().setProcessStatus(true);
            }
        });
    }
}
