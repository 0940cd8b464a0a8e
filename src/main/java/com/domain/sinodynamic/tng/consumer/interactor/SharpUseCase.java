package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

import rx.Observable;

/**
 * Use case base that also holds the repository, typed as REPO.
 */
public abstract class SharpUseCase<I ,T,F,REPO extends BaseRepo> extends UseCase<I ,T,F> {
    public REPO repo;// make it public may violate the Law Of Demeter.

    protected SharpUseCase( REPO repository,
                            ThreadExecutor threadExecutor,
                            PostExecutionThread postExecutionThread) {
        super(threadExecutor, postExecutionThread);
        this.repo = repository;
    }

    /**
     * Builds an {@link rx.Observable} which will be used when executing the current {@link UseCase}.
     */
    @Override
    public Observable<? extends F> buildUseCaseObservable() {
        // Delegates unchanged to UseCase. Subclasses override it to build their own stream.
        return super.buildUseCaseObservable();
    }
}
