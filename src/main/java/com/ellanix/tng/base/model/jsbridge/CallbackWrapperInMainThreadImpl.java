/*
 * Wraps a jsbridge response callback so that, whichever thread calls callback, the wrapped
 * callback runs later on the Android main thread.
 */
package com.ellanix.tng.base.model.jsbridge;

import android.os.Handler;
import android.os.Looper;

import com.domain.sinodynamic.tng.consumer.model.jsbridge.WVJBResponseCallbackWrapper;
import com.gzsll.jsbridge.WVJBWebView;

public class CallbackWrapperInMainThreadImpl implements WVJBResponseCallbackWrapper {

    WVJBWebView.WVJBResponseCallback wrappedCallback;
    /**
     * Static, so all wrappers share one main-looper Handler.
     */
    private static Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    public CallbackWrapperInMainThreadImpl(WVJBWebView.WVJBResponseCallback wrappedCallback) {
        this.wrappedCallback = wrappedCallback;
    }

    @Override
    public void callback(final Object data) {
        // With no wrapped callback, data is dropped and nothing is posted.
        if (wrappedCallback != null){
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    wrappedCallback.callback(data);
                }
            });
        }
    }
}
