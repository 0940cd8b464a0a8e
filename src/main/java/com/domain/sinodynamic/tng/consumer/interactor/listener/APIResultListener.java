/*
 * Callback contract for a non-generic API call: status success or failure, connection failure, an
 * unexpected exception, completion, and the start of the call with its UI config.
 */
package com.domain.sinodynamic.tng.consumer.interactor.listener;

import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.uicontrol.UIConfig;

public interface APIResultListener {
    void onAPIStatusSuccess(APIResultEntity result);

    void onAPIStatusFail(APIResultEntity result);

    void onConnectionFail(APIResultEntity result);

    void onException(Throwable throwable);

    void onCompleted();

    void onAPIStart(UIConfig uiConfig);
}
