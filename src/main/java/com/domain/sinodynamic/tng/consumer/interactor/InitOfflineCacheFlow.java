/*
 * Runs InitOfflineCacheUseCase as the source of a second use case with the same task key. The
 * inner use case gets backgroundThread as its post-execution thread, while this flow gets
 * uiThread.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.util.Log;

import rx.Observable;

public class InitOfflineCacheFlow extends APIUseCase {
    private static final String TAG = "InitOfflineCacheFlow";
    private InitOfflineCacheUseCase useCase;

    public InitOfflineCacheFlow(BaseRepo repo, ThreadExecutor threadExecutor, PostExecutionThread backgroundThread, PostExecutionThread uiThread) {
        super(repo, "INIT_OFFLINE_CACHE_FLOW", threadExecutor, uiThread);
        // Created once per flow and reused on every subscription.
        this.useCase = new InitOfflineCacheUseCase(repo, threadExecutor, backgroundThread);
    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable() {
        // The source is whatever the inner use case's buildUseCaseObservable returns, so its
        // result arrives in handleItem here.
        return useCase.buildUseCaseObservable();
    }

    @Override
    public Observable<? extends APIResultEntity> handleItem(APIResultEntity apiResultEntity) {
        Log.d(TAG, "handleItem");

        return super.handleItem(apiResultEntity);
    }

}
