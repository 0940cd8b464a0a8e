/*
 * Receives GCM broadcasts and forwards each intent to the consumer app's GCMIntentService,
 * changing only its target component. The service is started through startWakefulService, which
 * holds a wake lock that the service is expected to release.
 */
package com.ellanix.tng.base.m800.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import timber.log.Timber;

public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("onReceive context: %s intent: %s", context, intent);
        startGcmService(context, intent);
    }

    private void startGcmService(Context context, Intent intent) {

        // setComponent changes the received intent itself and returns it, so the same intent
        // object is passed on with the service as its explicit target.
        startWakefulService(context, (intent.setComponent(
                new ComponentName(
                        "com.ellanix.tng.consumer",
                        "com.ellanix.tng.consumer.services.GCMIntentService"
                ))));
        // Reports OK to the broadcast sender once the service has been started.
        setResultCode(Activity.RESULT_OK);

    }


}
