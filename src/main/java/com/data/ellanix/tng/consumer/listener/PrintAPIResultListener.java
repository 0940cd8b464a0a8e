/*
 * Logs each APIResultListener callback at debug level through Timber, printing the response or
 * throwable with it; onException also writes the stack trace to standard error.
 */
package com.data.ellanix.tng.consumer.listener;

import com.domain.sinodynamic.tng.consumer.interactor.listener.APIResultListener;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.uicontrol.UIConfig;

import timber.log.Timber;

public class PrintAPIResultListener implements APIResultListener {
    @Override
    public void onAPIStatusSuccess(APIResultEntity response) {
        // Timber formats this like String.format, so the line reads onAPIStatusSuccess followed by
        // the response's toString.
        Timber.d("onAPIStatusSuccess %s", response);
    }

    @Override
    public void onAPIStatusFail(APIResultEntity response) {
        Timber.d("onAPIStatusFail %s", response);
    }

    @Override
    public void onConnectionFail(APIResultEntity response) {
        Timber.d("onConnectionFail %s", response);
    }

    @Override
    public void onException(Throwable t) {
        Timber.d("onException: %s", t);
        // t must be non-null here, since printStackTrace is called on it directly.
        t.printStackTrace();
    }

    @Override
    public void onCompleted() {
        Timber.d("onCompleted");
    }

    @Override
    public void onAPIStart(UIConfig uiConfig) {
        Timber.d("onAPIStart");
    }

}
