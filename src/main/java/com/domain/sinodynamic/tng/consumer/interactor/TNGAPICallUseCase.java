/*
 * Runs a generic API call through the repository's apiGet. The API task key and parameters come
 * from a TNGAPIUseCaseArgument rather than from the use case itself. The argument must be set
 * before subscription, since it is read inside the callable when the call runs.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Encapsulate the Repository.apiGet(taskKey,params).
 */
public class TNGAPICallUseCase extends TNGAPIUseCase {
    private static final String TAG = "TNGAPICallUseCase";

    /**
     * This use case's own task key is the fixed "TNG_API_CALL"; the key of the API actually called
     * is argument.taskKey.
     */
    TNGAPIUseCaseArgument argument;

    public TNGAPICallUseCase(BaseRepo repository, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(repository, "TNG_API_CALL", threadExecutor, postExecutionThread);
    }

    public TNGAPIUseCaseArgument getArgument() {
        return argument;
    }

    public TNGAPICallUseCase setArgument(TNGAPIUseCaseArgument mArgument) {
        this.argument = mArgument;
        return this;
    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable() {
        return Observable.fromCallable(new Callable<APIResultEntity>() {
            @Override
            public APIResultEntity call() throws Exception {
                // Runs once per subscription, so each subscriber triggers its own apiGet call.
                return repo.apiGet(argument.taskKey, argument.params);
            }
        });
    }

    /**
     * Keeps the array reference it is given, and getParams returns that same array, so later
     * changes to it by a caller reach the next call.
     */
    public static class TNGAPIUseCaseArgument {
        private String taskKey;

        private String[] params;

        public TNGAPIUseCaseArgument(String taskKey, String[] params) {
            this.taskKey = taskKey;
            this.params = params;
        }

        public String getTaskKey() {
            return taskKey;
        }

        public String[] getParams() {
            return params;
        }
    }

}
