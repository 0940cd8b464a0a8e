/*
 * Adds a typed repository to `QueryCursor`, held final so subclasses can use it in their query or
 * cursor transformation. Threading and query flow are unchanged.
 */
package com.domain.sinodynamic.tng.consumer.interactor.query;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

public abstract class SharpQueryCursor<T, F, REPO extends BaseRepo> extends QueryCursor<T, F> {
    protected final REPO repo;

    protected SharpQueryCursor(REPO repo, ThreadExecutor threadExecutor, PostExecutionThread backgroundThread, PostExecutionThread postExecutionThread) {
        super(threadExecutor, backgroundThread, postExecutionThread);
        this.repo = repo;
    }
}
