/*
 * Use case that exposes the repository's stream of M800 chat message events. processInput and
 * convertOutput return each ChatMessageEvent unchanged, and both observable builders only delegate
 * to SharpUseCase, so threading and sharing behaviour come from the parent.
 */
package com.domain.sinodynamic.tng.consumer.interactor.m800;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.SharpUseCase;
import com.domain.sinodynamic.tng.consumer.model.im.event.ChatMessageEvent;
import com.domain.sinodynamic.tng.consumer.repository.M800Repo;

import rx.Observable;
import rx.observables.ConnectableObservable;

public class ListenM800Message extends SharpUseCase<ChatMessageEvent, ChatMessageEvent, ChatMessageEvent, M800Repo> {
    public ListenM800Message(M800Repo baseRepo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(baseRepo, threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<? extends ChatMessageEvent> createSourceObservable() {
        // The repository supplies the message event stream; nothing here filters or transforms it.
        return repo.listenMessageEvent();
    }

    @Override
    public Observable<? extends ChatMessageEvent> buildUseCaseObservable() {
        return super.buildUseCaseObservable();
    }

    /**
     * The connectable form lets several screens share one message subscription after connect is
     * called.
     */
    @Override
    public ConnectableObservable<? extends ChatMessageEvent> buildConnectableUseCaseObservable() {
        return super.buildConnectableUseCaseObservable();
    }

    @Override
    protected ChatMessageEvent convertOutput(ChatMessageEvent chatMessageEvent) {
        return chatMessageEvent;
    }

    @Override
    protected ChatMessageEvent processInput(ChatMessageEvent chatMessageEvent) {
        return chatMessageEvent;
    }
}
