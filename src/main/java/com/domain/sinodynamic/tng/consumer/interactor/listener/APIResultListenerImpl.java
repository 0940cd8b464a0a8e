/*
 * Implements every APIResultListener callback with an empty body, so a caller can pass it where
 * nothing should react, or subclass it and override only the events it needs.
 */
package com.domain.sinodynamic.tng.consumer.interactor.listener;

import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.uicontrol.UIConfig;

public class APIResultListenerImpl implements APIResultListener {

    @Override
    public void onAPIStatusSuccess(APIResultEntity result) {

    }

    @Override
    public void onAPIStatusFail(APIResultEntity result) {

    }

    @Override
    public void onConnectionFail(APIResultEntity result) {

    }

    @Override
    public void onException(Throwable throwable) {

    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onAPIStart(UIConfig uiConfig) {

    }
}
