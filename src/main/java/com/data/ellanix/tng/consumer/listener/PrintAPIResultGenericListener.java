/*
 * Implements the APIResultGenericListener callbacks as empty methods, so it can be passed wherever
 * such a listener is required while every result, failure and completion is ignored.
 */
package com.data.ellanix.tng.consumer.listener;

import com.domain.sinodynamic.tng.consumer.interactor.listener.APIResultGenericListener;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.uicontrol.UIConfig;

public class PrintAPIResultGenericListener<A extends APIResultEntity>  implements APIResultGenericListener<A> {
    private static final String tag = "PrintAPIResultGenericListener";

    @Override
    public void onStatusSuccess(A response) {

    }

    @Override
    public void onStatusFail(A response) {

    }

    @Override
    public void onConnectionFail(A response) {

    }

    @Override
    public void onException(Throwable t) {

    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onAPIStart(UIConfig uiConfig) {

    }
}
