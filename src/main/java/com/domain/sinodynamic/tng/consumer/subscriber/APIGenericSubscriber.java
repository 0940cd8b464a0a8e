/*
 * Base subscriber that turns stream callbacks into listener calls. Start, completion and errors
 * pass straight to the listener. Each result in onNext is routed to exactly one of three outcomes:
 * connection failure, process failure or success, checked in that order. The listener is built
 * once, in the constructor, by the abstract buildAPIGenericListener. Subclasses can override the
 * handle and check methods to change how results are routed.
 */
package com.domain.sinodynamic.tng.consumer.subscriber;

import com.domain.sinodynamic.tng.consumer.interactor.DefaultSubscriber;
import com.domain.sinodynamic.tng.consumer.interactor.listener.APIResultGenericListener;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.JsonResultEntity;
import com.domain.sinodynamic.tng.consumer.uicontrol.UIConfig;

/**
 * Subscriber that routes API results to the listener by connection and process status.
 */
public abstract class APIGenericSubscriber<A extends APIResultEntity> extends DefaultSubscriber<A> {

    private static final String TAG = "APIGenericSubscriber";
    protected APIResultGenericListener<A> listener;

    /**
     * buildAPIGenericListener runs from this superclass constructor, before subclass field
     * initializers run, so it must not rely on subclass instance fields.
     */
    public APIGenericSubscriber() {
        listener = buildAPIGenericListener();
    }

    @Override
    public void onStart(UIConfig uiConfig) {
        listener.onAPIStart(uiConfig);
    }

    @Override
    public void onCompleted() {
        listener.onCompleted();
    }

    @Override
    public void onError(Throwable e) {
        listener.onException(e);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onNext(A resultEntity) {
        // A result flagged as a connection error goes to onConnectionFail even if it also reports
        // a process failure.
        if (hasConnectionError(resultEntity)) {
            handleConnectionFail(resultEntity);
        }
        else {
            if (isProcessFailure(resultEntity)) {
                handleFail(resultEntity);
            }
            else {
                //success
                handleSuccess(resultEntity);
            }
        }
    }

    protected void handleSuccess(A resultEntity) {
        notifyStatusSuccess(resultEntity);
    }

    protected void notifyStatusSuccess(A resultEntity) {

        listener.onStatusSuccess(resultEntity);
    }

    protected void handleFail(A resultEntity) {
        notifyStatusFail(resultEntity);
    }


    protected void notifyStatusFail(A resultEntity) {
        listener.onStatusFail(resultEntity);
    }

    protected void handleConnectionFail(A resultEntity) {
        listener.onConnectionFail(resultEntity);
    }

    protected void notifyConnectionFail(A resultEntity) {
        listener.onConnectionFail(resultEntity);
    }

    protected boolean hasConnectionError(A resultEntity) {
        return resultEntity.isConnectionError();
    }

    protected boolean isProcessFailure(A resultEntity) {
        // Failure is the negation of isProcessSuccess; a JsonResultEntity is asked through that
        // type's own method.
        return (resultEntity instanceof JsonResultEntity) ? !((JsonResultEntity) resultEntity).isProcessSuccess() : !resultEntity.isProcessSuccess();
    }

    abstract public APIResultGenericListener<A> buildAPIGenericListener();
}
