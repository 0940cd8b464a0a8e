/*
 * Wraps a source that is Observable.empty(), so a subscriber receives onCompleted at once and no
 * UserPresenceEvent. The identity conversions and the builder overrides that only delegate
 * therefore pass along a stream with no items.
 */
package com.domain.sinodynamic.tng.consumer.interactor.m800;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.SharpUseCase;
import com.domain.sinodynamic.tng.consumer.model.im.event.UserPresenceEvent;
import com.domain.sinodynamic.tng.consumer.repository.M800Repo;

import rx.Observable;
import rx.observables.ConnectableObservable;

/**
 * Wraps a UserPresenceEvent stream in SharpUseCase. Both conversions return their input, so events
 * pass through unchanged.
 */
public class ListenM800UserPresence extends SharpUseCase<UserPresenceEvent, UserPresenceEvent, UserPresenceEvent, M800Repo> {
    public ListenM800UserPresence(M800Repo baseRepo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        // Unlike the APIUseCase subclasses, SharpUseCase is given no task key here, only the
        // repository and the executors.
        super(baseRepo, threadExecutor, postExecutionThread);
    }

    /**
     * Observable.empty() completes without emitting, and the repository is not called.
     */
    @Override
    protected Observable<? extends UserPresenceEvent> createSourceObservable() {
        // TODO listen for user presence
        return Observable.empty();
    }

    /**
     * Both builder overrides only delegate to SharpUseCase and add no behaviour.
     */
    @Override
    public Observable<? extends UserPresenceEvent> buildUseCaseObservable() {
        return super.buildUseCaseObservable();
    }

    @Override
    public ConnectableObservable<? extends UserPresenceEvent> buildConnectableUseCaseObservable() {
        return super.buildConnectableUseCaseObservable();
    }

    @Override
    protected UserPresenceEvent convertOutput(UserPresenceEvent userPresenceEvent) {
        return userPresenceEvent;
    }

    @Override
    protected UserPresenceEvent processInput(UserPresenceEvent userPresenceEvent) {
        return userPresenceEvent;
    }
}
