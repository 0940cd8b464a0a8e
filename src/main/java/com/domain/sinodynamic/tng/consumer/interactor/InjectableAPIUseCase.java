/*
 * Feeds an observable supplied from outside through the standard API result pipeline of the base
 * use case, instead of building its own source. A caller must call setUseCaseObservableSync before
 * buildUseCaseObservable, because the source is fetched while the chain is assembled, not when it
 * is subscribed. Each result is tagged with this use case's task key and passed to the postProcess
 * hook. It then goes through prepareResult and filterHandlingItem under handleOnError, and finally
 * through filterHandlingItemAfterErrorHandle and applyResult.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class InjectableAPIUseCase<I> extends APIUseCase {
    private static final String TAG = "InjectableAPIUseCase";

    private Observable<? extends APIResultEntity> useCaseObservableSync;

    public InjectableAPIUseCase(BaseRepo repository, String taskKey, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(repository, taskKey, threadExecutor, postExecutionThread);
    }

    /**
     * Returns this so the call can be chained; it replaces any earlier source, and the new one is
     * used only by chains built afterwards.
     */
    public InjectableAPIUseCase<I> setUseCaseObservableSync(Observable<? extends APIResultEntity> useCaseObservableSync) {
        this.useCaseObservableSync = useCaseObservableSync;
        return this;
    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable() {
        // A null source fails fast with IllegalStateException when the chain is built, since
        // buildUseCaseObservable calls this directly rather than deferring it to subscription.
        if (useCaseObservableSync == null)
            throw new IllegalStateException("mUseCaseObservableSync is null");
        return useCaseObservableSync;
    }

    /**
     * Hook for subclasses, called after the task key is set and before prepareResult; returning
     * the same entity, as here, leaves the result unchanged.
     */
    protected APIResultEntity postProcess(APIResultEntity original) {
        return original;
    }

    /**
     * Runs the injected observable through the task key tagging, result preparation,
     * handling filters and error handling.
     */
    @Override
    public Observable<APIResultEntity> buildUseCaseObservable() {
        // Only the steps inside handleOnError are covered by it;
        // filterHandlingItemAfterErrorHandle and applyResult work on what it emits. observeOn
        // makes every later step run on the post-execution scheduler, while subscribeOn at the end
        // moves subscription to the source onto the thread executor.
        return handleOnError(
                createSourceObservable()
                        .observeOn(postExecutionThread.getScheduler())
                        .map(new Func1<APIResultEntity, APIResultEntity>() {
                            @Override
                            public APIResultEntity call(APIResultEntity apiResultEntity) {
                                // tag the result with this use case's task key
                                apiResultEntity.setTaskKey(taskKey);
                                return postProcess(apiResultEntity);
                            }
                        }).map(new Func1<APIResultEntity, APIResultEntity>() {
                            @Override
                            public APIResultEntity call(APIResultEntity apiResultEntity) {
                                return prepareResult(apiResultEntity);
                            }
                        }).flatMap(new Func1<APIResultEntity, Observable<? extends APIResultEntity>>() {
                            @Override
                            public Observable<? extends APIResultEntity> call(APIResultEntity result) {
                                return filterHandlingItem(result);
                            }
                        })
        )
                .flatMap(new Func1<APIResultEntity, Observable<? extends APIResultEntity>>() {
                    @Override
                    public Observable<? extends APIResultEntity> call(APIResultEntity data) {
                        return filterHandlingItemAfterErrorHandle(data);
                    }
                }).map(new Func1<APIResultEntity, APIResultEntity>() {
                    @Override
                    public APIResultEntity call(APIResultEntity data) {
                        return applyResult(data);
                    }
                })
                .subscribeOn(Schedulers.from(threadExecutor));
    }
}
