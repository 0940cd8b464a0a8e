/*
 * Generic listener whose six callbacks all have empty bodies, usable wherever an
 * APIResultGenericListener of any result type is required but no reaction to any event is wanted.
 */
package com.domain.sinodynamic.tng.consumer.interactor.listener;

import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.uicontrol.UIConfig;

public class DoNothingListener<T extends APIResultEntity> implements APIResultGenericListener<T> {
    @Override
    public void onStatusSuccess(T result) {

    }

    @Override
    public void onStatusFail(T result) {

    }

    @Override
    public void onConnectionFail(T result) {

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
