package com.domain.sinodynamic.tng.consumer.interactor.listener;

import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.uicontrol.UIConfig;

/**
 * Typed callbacks for one API use case run. A is the result entity type passed to the status and
 * connection callbacks.
 */
public interface APIResultGenericListener<A extends APIResultEntity> {
    /**
     * When result status is success
     */
    void onStatusSuccess(A result);

    /**
     * When result status is fail
     */
    void onStatusFail(A result);

    /**
     * When the connection fails
     */
    void onConnectionFail(A result);

    /**
     * When occur unexpected exception
     */
    void onException(Throwable throwable);

    /**
     * Completed of interaction
     */
    void onCompleted();

    /**
     * Start hit API
     */
    void onAPIStart(UIConfig uiConfig);
}
