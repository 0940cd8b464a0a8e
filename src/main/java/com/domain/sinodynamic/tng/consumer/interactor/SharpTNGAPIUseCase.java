package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

/**
 * Keeps the repository in typedRepo with its concrete type C, so subclasses need no cast.
 */
public class SharpTNGAPIUseCase<C extends BaseRepo> extends TNGAPIUseCase {
    protected C typedRepo;

    public SharpTNGAPIUseCase(C repository, String taskKey, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(repository, taskKey, threadExecutor, postExecutionThread);
        typedRepo = repository;
    }


}
