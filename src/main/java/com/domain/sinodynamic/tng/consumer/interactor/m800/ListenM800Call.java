/*
 * Use case that exposes the repository's stream of M800 call events. processInput and
 * convertOutput return each CallEvent unchanged, and both observable builders only delegate to
 * SharpUseCase, so scheduling and sharing come entirely from the parent.
 */
package com.domain.sinodynamic.tng.consumer.interactor.m800;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.SharpUseCase;
import com.domain.sinodynamic.tng.consumer.model.im.event.CallEvent;
import com.domain.sinodynamic.tng.consumer.repository.M800Repo;

import rx.Observable;
import rx.observables.ConnectableObservable;

public class ListenM800Call extends SharpUseCase<CallEvent, CallEvent, CallEvent, M800Repo> {
    public ListenM800Call(M800Repo baseRepo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(baseRepo, threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<? extends CallEvent> createSourceObservable() {
        // Each build asks the repository for its call event stream; this class adds no filtering.
        return repo.listenCallEvent();
    }

    @Override
    public Observable<? extends CallEvent> buildUseCaseObservable() {
        return super.buildUseCaseObservable();
    }

    /**
     * A ConnectableObservable lets several subscribers share one upstream subscription once
     * connect is called.
     */
    @Override
    public ConnectableObservable<? extends CallEvent> buildConnectableUseCaseObservable() {
        return super.buildConnectableUseCaseObservable();
    }

    @Override
    protected CallEvent convertOutput(CallEvent callEvent) {
        return callEvent;
    }

    @Override
    protected CallEvent processInput(CallEvent callEvent) {
        return callEvent;
    }
}
