package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.function.PropagateOrNotAction;
import com.domain.sinodynamic.tng.consumer.rxthings.ExceptionHandleOperator;
import com.domain.sinodynamic.tng.consumer.uicontrol.UIConfig;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscription;
import rx.functions.Func1;
import rx.observables.BlockingObservable;
import rx.observables.ConnectableObservable;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public abstract class UseCase<I, T, F> {
    /**
     * Starts as an empty subscription so unsubscribe can be called before the first execute.
     */
    private Subscription subscription = Subscriptions.empty();
    protected final ThreadExecutor threadExecutor;
    protected final PostExecutionThread postExecutionThread;
    protected final Scheduler executorScheduler;
    protected final Scheduler postScheduler;
    /**
     * Set while the fields are initialized, before any subclass constructor runs, so an override
     * of getDefaultExceptionHandleOperator cannot rely on subclass fields.
     */
    private ExceptionHandleOperator<T> exceptionHandleOperator = getDefaultExceptionHandleOperator();
    protected UIConfig uiConfig = new UIConfig();
    protected String arg1;
    protected String arg2;
    protected String arg3;
    protected String arg4;
    protected String arg5;
    protected String arg6;

    protected Object objArg1;
    protected Object objArg2;
    protected Object objArg3;
    protected Object objArg4;
    protected Object objArg5;
    protected Object objArg6;

    protected UseCase(ThreadExecutor executor, PostExecutionThread postExecutionThread) {
        this.threadExecutor = executor;
        this.postExecutionThread = postExecutionThread;
        this.executorScheduler = Schedulers.from(this.threadExecutor);
        this.postScheduler = this.postExecutionThread.getScheduler();
    }

    /**
     * Called on the post scheduler once for each source item.
     */
    protected abstract T processInput(I i);

    protected abstract F convertOutput(T t);

    protected Observable<? extends F> buildUseCaseObservable() {
        // the exception handler wraps only the source and the first item handling step
        return this.handleOnError(this.createSourceObservable()
                .observeOn(postScheduler)
                .map(new Func1<I, T>() {
                    @Override
                    public T call(I i) {
                        return processInput(i);
                    }
                })
                .concatMapEager(new Func1<T, Observable<? extends T>>() {
                    @Override
                    public Observable<? extends T> call(T t) {
                        // concatMapEager subscribes to every inner stream at once but emits their
                        // items in source order, so handling of several items can overlap on the
                        // executor while output order is kept.
                        return filterHandlingItem(t).subscribeOn(executorScheduler).observeOn(postScheduler);
                    }
                }))
                .concatMapEager(new Func1<T, Observable<? extends T>>() {
                    @Override
                    public Observable<? extends T> call(T t) {
                        // This stage sits outside the exception handler, so an error raised here
                        // goes straight on to the subscriber.
                        return filterHandlingItemAfterErrorHandle(t).subscribeOn(executorScheduler).observeOn(postScheduler);
                    }
                })
                .map(new Func1<T, F>() {
                    @Override
                    public F call(T t) {
                        return convertOutput(t);
                    }
                })
                .subscribeOn(this.executorScheduler);
    }

    protected ConnectableObservable<? extends F> buildConnectableUseCaseObservable() {
        // publish shares one run among subscribers, and nothing starts until connect is called.
        return buildUseCaseObservable().publish();
    }

    protected Observable<? extends I> createSourceObservable() {
        // Called directly while the pipeline is built, so without an override execute throws right
        // away instead of delivering onError.
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("unchecked")
    protected <G> Observable<? super F> castResult(final Class<G> clazz) {
        // The double cast gets past the generic bounds, and an F that is not a G makes clazz.cast
        // throw ClassCastException inside the stream, which reaches the subscriber as onError.
        return (Observable<? super F>) (Observable<?>) buildUseCaseObservable().map(new Func1<F, G>() {
            @Override
            public G call(F f) {
                return clazz.cast(f);
            }
        });
    }

    public BlockingObservable<? extends F> buildUseCaseObservableBlocking() {
        return buildUseCaseObservable().toBlocking();
    }

    public void execute(DefaultSubscriber<? super F> useCaseSubscriber) {
        useCaseSubscriber.setUseCase(this);
        // Only the latest subscription is kept. Calling execute again ends the earlier run first.
        unsubscribe();
        this.subscription = this.buildUseCaseObservable().subscribe(useCaseSubscriber);
    }

    public void executeBlocking(DefaultSubscriber<? super F> useCaseSubscriber) {
        useCaseSubscriber.setUseCase(this);
        // The stored subscription is not replaced, so unsubscribe cannot stop a blocking run, and
        // this call waits on the calling thread until the stream ends.
        buildUseCaseObservableBlocking().subscribe(useCaseSubscriber);
    }

    public void unsubscribe() {
        // The check avoids unsubscribing a subscription that has already ended.
        if (!this.subscription.isUnsubscribed()) {
            this.subscription.unsubscribe();
        }
    }

    public Observable<? extends T> filterHandlingItem(T item) {
        return handleItem(item);
    }

    public Observable<? extends T> filterHandlingItemAfterErrorHandle(T item) {
        return handleItemAfterErrorHandle(item);
    }

    /**
     * Passes the item on unchanged; an override can return an empty stream to drop an item or
     * several items to expand it.
     */
    public Observable<? extends T> handleItem(T item) {
        return Observable.just(item);
    }

    public Observable<? extends T> handleItemAfterErrorHandle(T item) {
        return Observable.just(item);
    }

    public Observer<? extends T> getHandleObserver() {
        throw new UnsupportedOperationException();
    }

    public void handleInObserver(T t) {
        throw new UnsupportedOperationException();
    }

    public void handleOnFailInObserver(T t) {
        throw new UnsupportedOperationException();
    }

    public Observable<? extends T> handleOnError(Observable<T> observable) {
        // With a null operator the stream runs unwrapped, so errors from the source pass through
        // as they are.
        return this.exceptionHandleOperator != null
                ? observable.lift(this.exceptionHandleOperator)
                : observable;
    }

    public ExceptionHandleOperator<T> getDefaultExceptionHandleOperator() {
        return new ExceptionHandleOperator<>(new PropagateOrNotAction() {
            @Override
            public boolean call(Object o) {
                // The default action returns false for every value it is given.
                return false;
            }
        });
    }

    public UseCase<I, T, F> setExceptionHandleOperator(ExceptionHandleOperator<T> exceptionHandleOperator) {
        // Takes effect on the next build, because buildUseCaseObservable reads this field each
        // time it runs.
        this.exceptionHandleOperator = exceptionHandleOperator;
        return this;
    }

    public UIConfig getUIConfig() {
        return uiConfig;
    }

    public UseCase setUIConfig(UIConfig uiConfig) {
        this.uiConfig = uiConfig;
        return this;
    }

    /**
     * Same effect as setArg1.
     */
    public UseCase<I, T, F> setArg1UseCase(String arg1) {
        this.arg1 = arg1;
        return this;
    }

    public UseCase<I, T, F> setObjArg1UseCase(Object objArg1) {
        this.objArg1 = objArg1;
        return this;
    }

    public String getArg1() {
        return arg1;
    }

    public UseCase<I, T, F> setArg1(String arg1) {
        this.arg1 = arg1;
        return this;
    }

    public String getArg2() {
        return arg2;
    }

    public UseCase<I, T, F> setArg2(String arg2) {
        this.arg2 = arg2;
        return this;
    }

    public String getArg3() {
        return arg3;
    }

    public UseCase<I, T, F> setArg3(String arg3) {
        this.arg3 = arg3;
        return this;
    }

    public String getArg4() {
        return arg4;
    }

    public UseCase<I, T, F> setArg4(String arg4) {
        this.arg4 = arg4;
        return this;
    }

    public String getArg5() {
        return arg5;
    }

    public UseCase<I, T, F> setArg5(String arg5) {
        this.arg5 = arg5;
        return this;
    }

    public String getArg6() {
        return arg6;
    }

    public UseCase<I, T, F> setArg6(String arg6) {
        this.arg6 = arg6;
        return this;
    }

    public Object getObjArg1() {
        return objArg1;
    }

    public UseCase<I, T, F> setObjArg1(Object objArg1) {
        this.objArg1 = objArg1;
        return this;
    }

    public Object getObjArg2() {
        return objArg2;
    }

    public UseCase<I, T, F> setObjArg2(Object objArg2) {
        this.objArg2 = objArg2;
        return this;
    }

    public Object getObjArg3() {
        return objArg3;
    }

    public UseCase<I, T, F> setObjArg3(Object objArg3) {
        this.objArg3 = objArg3;
        return this;
    }

    public Object getObjArg4() {
        return objArg4;
    }

    public UseCase<I, T, F> setObjArg4(Object objArg4) {
        this.objArg4 = objArg4;
        return this;
    }

    public Object getObjArg5() {
        return objArg5;
    }

    public UseCase<I, T, F> setObjArg5(Object objArg5) {
        this.objArg5 = objArg5;
        return this;
    }

    public Object getObjArg6() {
        return objArg6;
    }

    public UseCase<I, T, F> setObjArg6(Object objArg6) {
        this.objArg6 = objArg6;
        return this;
    }
}
