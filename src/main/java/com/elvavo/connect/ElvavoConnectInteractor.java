/*
 * Runs one request away from the main thread and reports its outcome on the main thread. execute
 * wraps the subclass's doExecute in a FutureTask and submits it to the scheduler's background
 * thread. It then posts exactly one of onComplete or onError through postOnMainThread. Subclasses
 * supply doExecute and createException; createException turns unexpected failures into the
 * interactor's own error type. The returned Future yields the result, or null when doExecute
 * threw.
 */
package com.elvavo.connect;

import android.content.Context;

import com.elvavo.connect.impl.ElvavoConnectConfiguration;
import com.elvavo.utils.ElvavoScheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public abstract class ElvavoConnectInteractor<Params, Result, Error extends ElvavoConnectInteractor.InteractorException> {

    public interface Callback<Result, Error extends InteractorException> {
        void onComplete(Result result);

        void onError(Error error);
    }

    public static class InteractorException extends Exception {

        private static final long serialVersionUID = 8530500369186961408L;

        public InteractorException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    private ElvavoScheduler scheduler;
    protected ElvavoConnectConfiguration connectionConfiguration;
    protected Context context;

    public ElvavoConnectInteractor(ElvavoScheduler scheduler, ElvavoConnectConfiguration configuration) {
        this.scheduler = scheduler;
        this.connectionConfiguration = configuration;
        // The context is read once from the configuration, so the configuration must be non-null
        // here.
        this.context = configuration.getContext();
    }

    public Future<Result> execute(final Params params, final Callback<Result, Error> callback) {
        final Callable<Result> callable = new Callable<Result>() {

            @Override
            public Result call() {
                final Result value;
                try {
                    value = doExecute(params);
                    // The callback always runs on the main thread, never on the background thread
                    // that computed the value.
                    scheduler.postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete(value);
                        }
                    });
                    return value;
                } catch (final Exception e) {
                    scheduler.postOnMainThread(new Runnable() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void run() {
                            // RuntimeExceptions are not of the declared Error type, so they are
                            // wrapped through createException with status -1. Every other
                            // exception is cast to Error, which holds only while doExecute throws
                            // nothing checked beyond Error.
                            if (e instanceof RuntimeException) {
                                callback.onError(createException(-1, "failed to execute request.", e));
                            } else {
                                callback.onError((Error) e);
                            }
                        }
                    });
                }
                // This line is reached only on the failure path, so the Future's get() returns
                // null after an error.
                return null;
            }
        };

        FutureTask<Result> future = new FutureTask<>(callable);

        try {
            // If the scheduler refuses the task, the error still reaches the callback on the main
            // thread. The returned future is then never run by this method.
            scheduler.submitToBackgroundThread(future);
        } catch (final Exception e) {
            scheduler.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(createException(-1, "failed to execute rqeuest.", e));
                }
            });
        }

        return future;
    }

    protected abstract Result doExecute(Params params) throws Error;

    protected abstract Error createException(int httpStatusCode, String responseContent, Exception e);
}
