/*
 * Deletes selected entries from the web string store when JavaScript requests it. The request data
 * must hold a "cacheKeys" array. Each key is removed and logged in array order, and the use case
 * then returns a result that needs no further handling.
 */
package com.domain.sinodynamic.tng.consumer.interactor.js.common;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.json.JSONArray;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.util.Log;

import java.util.concurrent.Callable;

import rx.Observable;

public class HandleJSCallCleanCache extends HandleJSCallUseCase<BaseRepo>
{
    private static final String LOG_TAG = "HandleJSCallCleanCache";

    public HandleJSCallCleanCache(BaseRepo repo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread)
    {
        super(repo, "COMMON_JS_CLEAN_CACHE", threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable()
    {
        return Observable.fromCallable(new Callable<APIResultEntity>()
        {
            @Override
            public APIResultEntity call() throws Exception
            {
                // Nothing here catches errors. A missing or malformed "cacheKeys" array throws out
                // of call(), so the observable errors, and keys after a failing element are not
                // removed.
                JSONArray cacheKeys = getDataJsonObject().getJSONArray("cacheKeys");

                for (int i = 0; i < cacheKeys.length(); i++)
                {
                	String key = cacheKeys.getString(i);
                    cache.getWebStrStore().remove(key);
                    Log.d(LOG_TAG, String.format("remove cache: %s", key));
                }

                return generateNoNeedToHandleAPIResult();
            }
        });
    }
}
