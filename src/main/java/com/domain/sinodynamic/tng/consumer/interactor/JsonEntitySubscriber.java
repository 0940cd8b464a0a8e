/*
 * Routes the lifecycle and result events of a JSON result stream to one listener supplied by the
 * subclass. Start and completion are forwarded as they are, and errors are split by exception
 * type. Each result is classified as connection failure, API status failure or success, in that
 * order of precedence.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.exception.APIResultHandleException;
import com.domain.sinodynamic.tng.consumer.interactor.listener.APIResultListener;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.JsonResultEntity;
import com.domain.sinodynamic.tng.consumer.uicontrol.UIConfig;
import com.domain.sinodynamic.tng.consumer.util.Log;

public abstract class JsonEntitySubscriber extends DefaultSubscriber<JsonResultEntity> {
    private static final String TAG = "JsonEntitySubscriber";
    private final APIResultListener listener;

    public JsonEntitySubscriber() {
        // getListener is abstract and runs during this constructor, before subclass field
        // initializers, so an implementation must not depend on subclass instance fields; the
        // listener then stays fixed for the subscriber's lifetime.
        this.listener = getListener();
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
        // for debug.
        Log.d(TAG, "onError");
        // APIResultHandleException goes to its own overload of onException so the listener can
        // tell handled API failures apart from any other throwable.
        if (e instanceof APIResultHandleException) {
            listener.onException((APIResultHandleException) e);
        } else {
            listener.onException(e);
        }
    }

    @Override
    public void onNext(JsonResultEntity result) {
        Log.d(TAG, "onNext");
        //judge the result's status and call the corresponding method.
        APIResultListener listener = this.listener;

        // The connection error is checked first, so such a result reaches onConnectionFail
        // whatever its API status; only results without one are judged by status.
        if (hasConnectionError(result)) {
            listener.onConnectionFail(result);
        } else if (!hasSuccessStatus(result)) {
            listener.onAPIStatusFail(result);
        } else {
            listener.onAPIStatusSuccess(result);
        }
    }

    /**
     * Overridable, so subclasses can change how a connection failure or a success status is
     * detected without touching the dispatch in onNext.
     */
    protected boolean hasConnectionError(APIResultEntity result) {
        return result.isConnectionError();
    }

    protected boolean hasSuccessStatus(JsonResultEntity result) {
        return result.isApiStatusSuccess();
    }

    public abstract APIResultListener getListener();
}
