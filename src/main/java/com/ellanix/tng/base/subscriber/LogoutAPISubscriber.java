/*
 * Supplies the result listener for an API call set up with an Activity and a BaseNavigator.
 * getAPIResultListener returns a PrintAPIResultListener whose exception and completion callbacks
 * only defer to the parent listener's behaviour.
 */
package com.ellanix.tng.base.subscriber;

import android.app.Activity;

import com.data.ellanix.tng.consumer.listener.PrintAPIResultListener;
import com.domain.sinodynamic.tng.consumer.interactor.APISubscriber;
import com.domain.sinodynamic.tng.consumer.interactor.listener.APIResultListener;
import com.ellanix.tng.base.navigation.BaseNavigator;

public class LogoutAPISubscriber extends APISubscriber {
    private Activity activity;
    private BaseNavigator navigator;

    public LogoutAPISubscriber(Activity baseActivity, BaseNavigator navigator) {
        this.activity = baseActivity;
        this.navigator = navigator;
    }

    @Override
    public APIResultListener getAPIResultListener() {
        // A new anonymous listener is built on every call, so no listener instance is shared
        // between calls.
        return new PrintAPIResultListener() {
            @Override
            public void onException(Throwable e) {

                super.onException(e);
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
            }
        };

    }
}
