/*
 * Runs a database query lazily through `queryable` with `queryArgs`, resolves each projection's
 * column index against the returned cursor, and passes the cursor to the subclass's
 * `transformCursor`. Each item that produces then goes through the base use case's filter,
 * error-handling and output-conversion steps. Both fields are read only when the observable is
 * subscribed, so the chained setters must be called before that. The query runs on
 * `executorScheduler`. Cursor handling and transformation run on the background thread's
 * scheduler. Filtering and conversion deliver on `postScheduler`.
 */
package com.domain.sinodynamic.tng.consumer.interactor.query;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.UseCase;
import com.domain.sinodynamic.tng.consumer.model.db.query.BaseProjection;
import com.domain.sinodynamic.tng.consumer.model.db.query.CursorWrapper;
import com.domain.sinodynamic.tng.consumer.model.db.query.QueryArgs;
import com.domain.sinodynamic.tng.consumer.model.db.query.Queryable;

import java.util.concurrent.Callable;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public abstract class QueryCursor<T, F> extends UseCase<CursorWrapper, T, F> {
    protected Queryable queryable;
    protected QueryArgs queryArgs;

    private PostExecutionThread backgroundThread;

    protected QueryCursor(ThreadExecutor threadExecutor, PostExecutionThread backgroundThread, PostExecutionThread postExecutionThread) {
        super(threadExecutor, postExecutionThread);
        this.backgroundThread = backgroundThread;
    }

    /**
     * Returns this, so it can be chained with `setQueryArgs` before building the observable.
     */
    public final QueryCursor<T, F> setQuerable(Queryable queryable) {
        this.queryable = queryable;
        return this;
    }

    public final QueryCursor<T, F> setQueryArgs(QueryArgs queryArgs) {
        this.queryArgs = queryArgs;
        return this;
    }

    abstract public Observable<T> transformCursor(CursorWrapper cursorWrapper);

    @Override
    protected Observable<? extends CursorWrapper> createSourceObservable() {

        // `fromCallable` defers the query until subscription and sends any exception from it,
        // including one caused by an unset `queryable`, downstream as an error.
        return Observable.fromCallable(new Callable<CursorWrapper>() {
            @Override
            public CursorWrapper call() throws Exception {
                return queryable.query(queryArgs);
            }
        });
    }

    @Override
    protected final T processInput(CursorWrapper cursorWrapper) {
        // Final and throwing, so subclasses cannot give per-item processing; the pipeline below
        // never calls it and uses `transformCursor` instead.
        throw new IllegalStateException("Don't call this method");
    }

    @Override
    public Observable<? extends F> buildUseCaseObservable() {
        // `handleOnError` wraps the chain only up to the first filter;
        // `filterHandlingItemAfterErrorHandle` and `convertOutput` run outside it.
        return handleOnError(createSourceObservable()
                .observeOn(backgroundThread.getScheduler())
                .doOnNext(new Action1<CursorWrapper>() {
                    @Override
                    public void call(CursorWrapper cursorWrapper) {
                        // With no `queryArgs` the projections are left unresolved. Otherwise each
                        // projection object is updated in place with its column index, before
                        // `transformCursor` runs, so it can read columns by index.
                        if (queryArgs != null) {
                            for (BaseProjection projection : queryArgs.getProjections()) {
                                projection.setColumnNum(cursorWrapper.getColumnIndexOrThrow(projection.getValue()));
                            }
                        }
                    }
                })
                .flatMap(new Func1<CursorWrapper, Observable<T>>() {
                    @Override
                    public Observable<T> call(final CursorWrapper cursorWrapper) {
                        // `subscribeOn` makes the subclass's transformation work run on the
                        // background scheduler instead of the thread that delivered the cursor.
                        return transformCursor(cursorWrapper)
                                .subscribeOn(backgroundThread.getScheduler());
                    }
                })
                .observeOn(this.postScheduler)
                .flatMap(new Func1<T, Observable<? extends T>>() {
                    @Override
                    public Observable<? extends T> call(T t) {
                        // Each filter step subscribes on the executor and switches back to
                        // `postScheduler`, so items leave every stage on the post thread.
                        return filterHandlingItem(t)
                                .subscribeOn(executorScheduler)
                                .observeOn(postScheduler);
                    }
                }))
                .flatMap(new Func1<T, Observable<? extends T>>() {
                    @Override
                    public Observable<? extends T> call(T t) {
                        return filterHandlingItemAfterErrorHandle(t)
                                .subscribeOn(executorScheduler)
                                .observeOn(postScheduler);
                    }
                })
                .map(new Func1<T, F>() {
                    @Override
                    public F call(T t) {
                        return convertOutput(t);
                    }
                })
                .subscribeOn(executorScheduler);
    }
}
