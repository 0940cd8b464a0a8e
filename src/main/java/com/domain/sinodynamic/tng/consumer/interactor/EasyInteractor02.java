/*
 * Adapts a Function02 into a UseCase whose input, processed and output types are all I.
 * createSourceObservable hands the two stored object arguments to the function and returns
 * whatever observable it builds. processInput and convertOutput return items unchanged, so the
 * items the function emits reach subscribers as they are.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.function.Function02;

import rx.Observable;

public class EasyInteractor02<ARG1, ARG2, I> extends UseCase<I, I, I> {
    private Function02<ARG1, ARG2, Observable<I>> function;
    private boolean firstArgNullable = false;
    private boolean secondArgNullable = false;

    /**
     * The function is called again for each source observable that is built, not just once at
     * construction.
     */
    public EasyInteractor02(Function02<ARG1, ARG2, Observable<I>> supplier, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(threadExecutor, postExecutionThread);
        this.function = supplier;
    }

    public EasyInteractor02<ARG1, ARG2, I> setFirstArgNullable(boolean nullable) {
        firstArgNullable = nullable;
        return this;
    }

    public EasyInteractor02<ARG1, ARG2, I> setSecondArgNullable(boolean nullable) {
        secondArgNullable = nullable;
        return this;
    }

    @Override
    protected Observable<? extends I> createSourceObservable() {
        // The casts to ARG1 and ARG2 are unchecked because of type erasure. An argument of the
        // wrong type fails with a ClassCastException only where the function uses it, not here.
        return this.function.call((ARG1) getObjArg1(), (ARG2) getObjArg2());
    }

    @Override
    public Observable<? extends I> buildUseCaseObservable() {
        return super.buildUseCaseObservable();
    }

    @Override
    protected I processInput(I item) {
        return item;
    }

    @Override
    protected I convertOutput(I item) {
        return item;
    }
}
