/*
 * Callback-based use case producing Boolean flags from an Observable built with
 * Observable.fromEmitter. processInput and convertOutput pass each flag through unchanged.
 */
package com.domain.sinodynamic.tng.consumer.interactor.m800;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.CallBackUseCase;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;
import rx.functions.Cancellable;

public class M800ConnectionDelegateRxObserver extends CallBackUseCase<Boolean, Boolean, Boolean> {
    /**
     * The constructor is protected, so only subclasses or classes in this package can create an
     * instance.
     */
    protected M800ConnectionDelegateRxObserver(ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<? extends Boolean> createSourceObservable() {
        // BUFFER backpressure mode makes the emitter queue values for a slow subscriber instead of
        // dropping them.
        return Observable.fromEmitter(new Action1<Emitter<Boolean>>() {
            @Override
            public void call(Emitter<Boolean> booleanEmitter) {
                Cancellable _Cancellable = new Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                    }
                };
                // setCancellation registers the Cancellable that RxJava invokes when the
                // subscriber unsubscribes.
                booleanEmitter.setCancellation(_Cancellable);
            }
        }, Emitter.BackpressureMode.BUFFER)
                ;
    }

    @Override
    protected Boolean convertOutput(Boolean flag) {
        return flag;
    }

    @Override
    protected Boolean processInput(Boolean flag) {
        return flag;
    }
}
