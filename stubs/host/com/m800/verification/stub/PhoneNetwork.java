// Stand-in for the telephone network and for the parts of the phone's telephony that Robolectric lacks, under
// Robolectric, for verification calls: the SIM's own number; Android's PHONE_STATE broadcast at each call-state change
// (Robolectric's TelephonyManager keeps the call state but broadcasts nothing); the system phone app
// (com.android.phone) that places an ACTION_CALL call; and the network, which keeps who called each number (the
// verification server's access numbers take a call and hang up) and rings this phone (Device.ring) when a call is
// made to its number. Install it after Device.install; placeDialledCalls() is the phone app at work: call it from the
// thread that runs the main looper, as that thread idles it.
package com.m800.verification.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ellanix.tng.stub.device.Device;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PhoneNetwork {
    /** How long a missed call rings before its caller hangs up. */
    private static final long RING_MS = 2000;
    private static final Map<String, List<String>> callers = new ConcurrentHashMap<String, List<String>>();
    private static Application app;

    private PhoneNetwork() {
    }

    /** Gives this phone its number, the PHONE_STATE broadcast and its phone app. */
    public static void install(final Application application, String ownNumber) {
        app = application;
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number(ownNumber);
        tm.listen(new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String number) {
                Intent changed = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
                changed.putExtra(TelephonyManager.EXTRA_STATE, state == TelephonyManager.CALL_STATE_RINGING
                        ? TelephonyManager.EXTRA_STATE_RINGING : state == TelephonyManager.CALL_STATE_OFFHOOK
                        ? TelephonyManager.EXTRA_STATE_OFFHOOK : TelephonyManager.EXTRA_STATE_IDLE);
                changed.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
                application.sendBroadcast(changed);
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
        ComponentName phoneApp = new ComponentName("com.android.phone", "com.android.phone.OutgoingCallBroadcaster");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(phoneApp);
        IntentFilter call = new IntentFilter(Intent.ACTION_CALL);
        call.addCategory(Intent.CATEGORY_DEFAULT);
        call.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(phoneApp, call);
    }

    /** The phone app places each call that the app asked it for: off hook, the call reaches its number, it ends. */
    public static void placeDialledCalls() {
        Intent started;
        while ((started = shadowOf(app).peekNextStartedActivity()) != null && Intent.ACTION_CALL.equals(started.getAction())) {
            shadowOf(app).getNextStartedActivity();
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
            callsTo(started.getData().getSchemeSpecificPart()).add(tm.getLine1Number());
            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        }
    }

    /** The numbers that have called a number, in order. */
    public static List<String> callsTo(String number) {
        List<String> list = callers.get(number);
        if (list == null) {
            callers.putIfAbsent(number, new CopyOnWriteArrayList<String>());
            list = callers.get(number);
        }
        return list;
    }

    /** After delayMs, from calls to; if to is this phone's number it rings, until the caller hangs up. */
    public static void missedCall(final String from, final String to, final long delayMs) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delayMs);
                    TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
                    if (to.equals(tm.getLine1Number())) {
                        Device.ring(from);
                        Thread.sleep(RING_MS);
                        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }, "call from " + from).start();
    }
}
