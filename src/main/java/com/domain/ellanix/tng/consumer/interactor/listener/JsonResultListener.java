package com.domain.ellanix.tng.consumer.interactor.listener;

import com.domain.ellanix.tng.consumer.model.JsonResultEntity;
import com.domain.ellanix.tng.consumer.uicontrol.UIConfig;

/**
 * Listener for JSON results. Unlike APIResultListener, it has no connection-failure callback.
 */
public interface JsonResultListener {
    void onAPIStatusSuccess(JsonResultEntity result);

    void onAPIStatusFail(JsonResultEntity result);

    void onException(Throwable throwable);

    void onCompleted();

    void onAPIStart(UIConfig uiConfig);
}
