/*
 * Passes values and completion straight through and routes each upstream error to a
 * PropagateOrNotAction that decides what happens to it. If the action returns false, the error
 * goes through wrapException and then downstream as onError; if it returns true, downstream sees
 * onCompleted instead. When the action itself throws, the suppress flag chooses between sending
 * that new exception as onError and completing quietly.
 */
package com.domain.sinodynamic.tng.consumer.rxthings;

import com.domain.sinodynamic.tng.consumer.function.PropagateOrNotAction;

import rx.Observable;
import rx.Subscriber;

public class ExceptionHandleOperator<X> implements Observable.Operator<X, X> {
    private PropagateOrNotAction<Throwable> exceptionAction = null;
    /**
     * Consulted only when the exception action throws; false means the action's own exception is
     * forwarded downstream.
     */
    private boolean suppressHandleExceptionPropagate = false;

    public ExceptionHandleOperator(PropagateOrNotAction<Throwable> onExceptionAction) {
        this.exceptionAction = onExceptionAction;
    }

    public boolean isSuppressHandleExceptionPropagate() {
        return suppressHandleExceptionPropagate;
    }

    /**
     * Returns this so the flag can be set while building the operator, e.g. new
     * ExceptionHandleOperator<>(action).setSuppressHandleExceptionPropagate(true).
     */
    public ExceptionHandleOperator setSuppressHandleExceptionPropagate(boolean suppressHandleExceptionPropagate) {
        this.suppressHandleExceptionPropagate = suppressHandleExceptionPropagate;
        return this;
    }

    @Override
    public Subscriber<? super X> call(final Subscriber<? super X> subscriber) {
        //use a subscriber to handle exceptions
        Subscriber<X> myObserver = new Subscriber<X>() {
            @Override
            public void onCompleted() {
                subscriber.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                // 这里处理异常，use an action
                if (exceptionAction != null) {
                    // If return false
                    try {
                        if (!exceptionAction.call(e)) {
                            // propagate this exception.
                            final Throwable wrapException = wrapException(e);
                            subscriber.onError(wrapException);
                        } else {
                            // If return true, it indicates the exception is handled and no need to propagate.
                            subscriber.onCompleted();
                        }
                    } catch (Exception ex) {
                        // 如果这个 action 抛了异常，有两种选择，1、向上抛；2、不抛异常
                        System.out.println(String.format("Exception wtf: %s", ex));
                        // The error forwarded here is the action's exception, not the original e.
                        if (!suppressHandleExceptionPropagate) {
                            subscriber.onError(ex);
                        } else {
                            subscriber.onCompleted();
                        }
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onNext(X x) {
                subscriber.onNext(x);
            }
        };
        return myObserver;
    }

    /**
     * wrap the original exception with a simpler/detailed/wider exception
     *
     * @param exception
     */
    public Throwable wrapException(Throwable exception) {
        // Returns the exception unchanged; subclasses can override it to change what is propagated
        // when the action returns false.
        return exception;
    }
}
