/*
 * Base class for M800 API use cases that hands its repository and task key to APIUseCase and also
 * keeps both in its own fields.
 */
package com.domain.sinodynamic.tng.consumer.interactor.m800;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.APIUseCase;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

public class M800CallbackResponseUseCase<T extends BaseRepo> extends APIUseCase {

    private String taskKey;
    /**
     * Typed as T so subclasses such as ConnectM800 can call M800Repo methods without casting.
     */
    protected T repo;

    protected M800CallbackResponseUseCase(T baseRepo, String key, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(baseRepo, key, threadExecutor, postExecutionThread);
        taskKey = key;
        repo = baseRepo;
    }

}
