/*
 * Lets several subscribers share one execution of a use case pipeline. execute builds the
 * observable on its first call, applies share(), and records every subscription. unsubscribeAll
 * releases all recorded subscriptions together. Blocking execution and the single-subscriber
 * unsubscribe are disabled by throwing. The pipeline maps each input through processInput and then
 * convertOutput; error handling wraps the first map.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func1;

public abstract class CallBackUseCase<I,T,F> extends UseCase<I,T,F> {
    /**
     * Built lazily on the first execute and then reused, so later subscribers join the same
     * upstream instead of rebuilding it.
     */
    private Observable<? extends F> observable;
    private List<Subscription> subscriptions = new ArrayList<>();

    /**
     * Constructs an {@link UseCase}.
     *
     * @param threadExecutor       {@link ThreadExecutor} used to execute this use case.
     */
    protected CallBackUseCase(ThreadExecutor threadExecutor, PostExecutionThread
            postExecutionThread) {
        super(threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<? extends F> buildUseCaseObservable() {
        return handleOnError(createSourceObservable()
                .observeOn(postScheduler)
                .map(new Func1<I, T>() {
                    @Override
                    public T call(I i) {
                        return processInput(i);
                    }
                }))
                .map(new Func1<T, F>() {
                    @Override
                    public F call(T t) {
                        return convertOutput(t);
                    }
                })
                .subscribeOn(executorScheduler);
    }

    @Override
    public void executeBlocking(DefaultSubscriber<? super F> useCaseSubscriber) {
        throw new UnsupportedOperationException("Please don't call");
    }

    /**
     * Builds a shared observable once and subscribes the given subscriber to it.
     * @param useCaseSubscriber
     */
    @Override
    public void execute(DefaultSubscriber<? super F> useCaseSubscriber) {
        if (observable == null) {
            // share() keeps one upstream subscription while at least one subscriber is attached.
            // Under RxJava's refCount behaviour, once every subscriber has left, the next
            // subscriber starts the source again.
            observable = buildUseCaseObservable().share();
        }
        // Each subscription is kept so unsubscribeAll can release it later.
        subscriptions.add(observable.subscribe(useCaseSubscriber));
    }

    public void unsubscribeAll() {
        for (Subscription subscription : subscriptions) {
            // Already-finished subscriptions are skipped.
            if (!subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
        }
        // Clearing after the loop stops the list growing across rounds. The cached observable is
        // kept, so a later execute reuses it.
        subscriptions.clear();
    }

    @Override
    public final void unsubscribe() {
        throw new UnsupportedOperationException("you cannot unsubscribe");
    }
}
