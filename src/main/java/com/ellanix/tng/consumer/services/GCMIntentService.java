/*
 * Handles incoming push intents. Every extra is logged, then the intent is handed to the RPCEngine
 * servant taken from ServantManager, along with an empty response intent wrapped in RPCMetaImpl.
 * The engine's result listener only logs whether it succeeded and prints any Throwable it gets.
 * After handle returns, the wakeful hold tied to the intent is released. showNotification builds a
 * tap-to-open notification for VersatileActivity under one fixed notification id.
 */
package com.ellanix.tng.consumer.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.domain.sinodynamic.tng.consumer.interfacee.ResultListener;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.ellanix.tng.base.m800.rpc.RPCEngine;
import com.ellanix.tng.base.m800.rpc.RPCMetaImpl;
import com.ellanix.tng.base.m800.rpc.RPCServants;
import com.ellanix.tng.base.m800.services.BaseGCMIntentService;
import com.ellanix.tng.consumer.R;
import com.ellanix.tng.base.m800.receiver.GCMBroadcastReceiver;
import com.ellanix.tng.consumer.view.modern.versatile.VersatileActivity;

import timber.log.Timber;

public class GCMIntentService extends BaseGCMIntentService {

    /**
     * Posting under one fixed id makes each notification replace the previous one instead of
     * stacking.
     */
    public static final int NOTIFICATION_ID = 1;

    public static final String TAG = "DEBUG";

    NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;


    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Recevied GCM push:" + intent);
        Bundle extras = intent.getExtras();
        Log.i(TAG, "Received push with bundle:" + extras.toString());
        for (String key : extras.keySet()) {
            Log.i(TAG, key + "=" + extras.get(key));
        }

        ServantManager manager = ServantManager.getManager();
        RPCEngine engine = manager.getServant(RPCServants.RPC_ENGINE);

        Intent responseIntent = new Intent();

        // The response intent starts empty; RPCMetaImpl wraps it so the engine has somewhere to
        // put reply data.
        engine.handle(intent, new RPCMetaImpl(responseIntent), new ResultListener<Throwable>() {
            @Override
            public void onResult(boolean successfully, Throwable obj) {
                Timber.d("RPCEngine success: %s", successfully);
                if (obj != null) {
                    obj.printStackTrace();
                }
            }
        });
        // Releases the wake hold taken when GCMBroadcastReceiver started this work; it is reached
        // only if handle returns without throwing.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Static helper that logs each key and value of the intent's extras and does nothing else.
     */
    public static void onHandleCallNotification(Context mContext, Intent intent) {
        Bundle extras = intent.getExtras();
        Log.i(TAG, "Received push with bundle:" + extras.toString());
        for (String key : extras.keySet()) {
            Log.i(TAG, key + "=" + extras.get(key));
        }
    }

    private void showNotification(Intent intent, String title, String text) {
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        Intent openModernTngActivityIntent = new Intent(this, VersatileActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running VersatileActivity and closes activities above
        // it instead of opening another copy.
        openModernTngActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_UPDATE_CURRENT keeps a matching PendingIntent with request code 0 but replaces its
        // extras with the new intent's.
        PendingIntent pendingModernTngIntent = PendingIntent.getActivity(this, 0,
                openModernTngActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.small_icon)
                        .setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
                        .setContentTitle(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setDefaults(NotificationCompat.DEFAULT_ALL);

        mBuilder.setContentIntent(pendingModernTngIntent);

        notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
