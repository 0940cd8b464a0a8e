/*
 * Defers handling of a push intent until the SDK reports that it is initialized. handle() passes
 * the stored context and intent to the subclass's onHandlePushNotification straight away if it
 * can. Otherwise it registers a listener that makes the same call once initialization completes,
 * and the listener then unregisters itself.
 */
package com.m800.sdk.notification;

import android.content.Context;
import android.content.Intent;

import com.m800.sdk.M800SDK;
import com.m800.sdk.OnM800SDKInitializedListener;
import com.elvavo.Log;

public abstract class M800PushHandler {
    private static final String logTag = M800PushHandler.class.getSimpleName();

    private Context context;
    private Intent intent;

    /**
     * The listener removes itself after its first callback, so each registration delivers the
     * intent once.
     */
    private OnM800SDKInitializedListener sdkInitializedListener = new OnM800SDKInitializedListener() {
        @Override
        public void onM800SDKInitialized() {
            onHandlePushNotification(context, intent);

            M800SDK.removeOnM800SDKInitializedListener(sdkInitializedListener);
        }
    };

    public M800PushHandler(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    public void handle() {
        if (M800SDK.isInitialized()) {
            Log.d(logTag, "SDK initialized, can handle push");

            if(intent != null) {
                onHandlePushNotification(context, intent);
                // Clearing the intent makes a later handle() call on an initialized SDK skip the
                // callback.
                intent = null;
            }
        } else {
            Log.d(logTag, "SDK not initialized, cannot handle push");
            M800SDK.addOnM800SDKInitializedListener(sdkInitializedListener);
        }
    }

    public abstract void onHandlePushNotification(Context context, Intent intent);
}
