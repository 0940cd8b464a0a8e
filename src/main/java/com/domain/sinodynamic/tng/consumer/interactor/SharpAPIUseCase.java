package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

/**
 * Keeps the repository in typedRepo with its concrete type C, so subclasses need no cast.
 */
public class SharpAPIUseCase<C extends BaseRepo> extends APIUseCase {
    protected C typedRepo;

    public SharpAPIUseCase(C repository, String taskKey,
            ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(repository, taskKey, threadExecutor, postExecutionThread);
        typedRepo = repository;
    }

}
