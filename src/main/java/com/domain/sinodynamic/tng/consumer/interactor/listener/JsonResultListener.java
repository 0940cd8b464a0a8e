/*
 * Callback contract for JSON results that mirrors APIResultListener but has no connection-failure
 * callback.
 */
package com.domain.sinodynamic.tng.consumer.interactor.listener;

import com.domain.sinodynamic.tng.consumer.model.JsonResultEntity;
import com.domain.sinodynamic.tng.consumer.uicontrol.UIConfig;

public interface JsonResultListener {
    void onAPIStatusSuccess(JsonResultEntity result);

    void onAPIStatusFail(JsonResultEntity result);

    void onException(Throwable throwable);

    void onCompleted();

    void onAPIStart(UIConfig uiConfig);
}
