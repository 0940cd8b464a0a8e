/*
 * Routes notification payloads either to in-process listeners or to Android system notifications,
 * chosen by whether AppStatusTracker reports the app as backgrounded. Listeners sit in one list
 * that registration keeps free of duplicate references, and notifyListeners fans each payload out
 * to them. System notifications split by API level: on O and later a high-importance channel is
 * created before each post and the builder names the same channel id, while older versions use a
 * NotificationCompat builder with defaults. Every post uses notification id 1, so each new
 * notification replaces the previous one. One shared instance comes from a lazy holder class and
 * is handed out through a singleton provider and ServantMeta.
 */
package com.ellanix.tng.base.m800;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.data.ellanix.tng.consumer.util.RefSingleton;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.CallNotificationPayload;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.IBaseNotificationPayload;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.InAppNotificationPayload;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.NotificationMessageChannel;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.NotificationPayload;
import com.domain.sinodynamic.tng.consumer.model.NotificationMessageListener;
import com.domain.sinodynamic.tng.consumer.provider.BaseProvider;
import com.domain.sinodynamic.tng.consumer.provider.ObjectProducer;
import com.domain.sinodynamic.tng.consumer.servant.Servant;
import com.domain.sinodynamic.tng.consumer.servant.ServantMeta;
import com.ellanix.tng.base.R;
import com.ellanix.tng.base.m800.payload.CallPayloadForM800;
import com.ellanix.tng.base.util.AppStatusTracker;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class GreatNotificationMessageChannel implements NotificationMessageChannel, Servant {

    /**
     * Used both to create the channel and in getNotification_26's builder; on O and later the two
     * must match, because a notification whose channel does not exist is not shown.
     */
    public static final String channelId = "Channel_1";
    public static final String channelName = "Channel TNG";

    /**
     * Compared by reference, not equals; registerMessageListener keeps at most one entry per
     * listener object.
     */
    private List<NotificationMessageListener> listeners = new ArrayList<>();

    @Override
    public GreatNotificationMessageChannel registerMessageListener(NotificationMessageListener listener) {
        Timber.d("registerMessageListener: %s %s", listeners.size(), listener);
        if (!isRegistered(listener)) {
            listeners.add(listener);
        }
        return this;
    }

    /**
     * Uses == rather than equals, so two distinct listeners that are equal by equals() can both be
     * registered.
     */
    private boolean isRegistered(NotificationMessageListener listener) {
        boolean isRegistered = false;
        for (int i = 0; i < listeners.size(); i++) {
            if (listener == listeners.get(i)) {
                isRegistered = true;
                break;
            }
        }
        return isRegistered;
    }

    @Override
    public GreatNotificationMessageChannel unregisterMessageListener(NotificationMessageListener listener) {
        Timber.d("unregisterMessageListener: %s", listener);
        for (int i = 0; i < listeners.size(); i++) {
            if (listener == listeners.get(i)) {
                listeners.remove(i);
                i--;
            }
        }
        return this;
    }

    /**
     * notify all listener.
     * in case listener cause app crash
     * need try/catch here
     */
    protected void notifyListeners(IBaseNotificationPayload payload) {
        // Listeners must not register or unregister inside onMessage, because changing the list
        // mid-loop makes the iterator throw ConcurrentModificationException from the loop header,
        // outside the try.
        Timber.d("notifyAllMessageListener: %s", listeners.size());
        for (NotificationMessageListener listener : listeners) {
            try {
                listener.onMessage(payload);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Deprecated
    public void startVersatileActivity() {
        // The application context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is required for
        // startActivity to succeed.
        Context context = RefSingleton.getInstance().getApplicationContext();
        Intent dashBoardIntent = new Intent();
        dashBoardIntent.setComponent(new ComponentName("com.ellanix.tng.consumer", "com.ellanix.tng.consumer.view.modern.versatile.VersatileActivity"));
        dashBoardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dashBoardIntent);
    }

   @Override
    public boolean sendNotificationToAppropriateComponent(IBaseNotificationPayload payload) {
        // Background: build a system notification by payload type. Foreground: hand the payload to
        // listeners. Always returns true; an unsupported payload in the background throws instead
        // of returning false.
        Timber.d("sendNotificationToAppropriateComponent isBackground: %s", AppStatusTracker.get().isBackground());
       if (AppStatusTracker.get().isBackground()) {
           if (payload instanceof InAppNotificationPayload) {
               InAppNotificationPayload inAppPayload = (InAppNotificationPayload) payload;
               showInAppNotification(inAppPayload.getTitle(), inAppPayload.getPush(), inAppPayload.getJsonPayload());
           } else if (payload instanceof CallNotificationPayload) {
               Timber.d("sendIncomingCallNotificationToSystem");
               // Assumes every CallNotificationPayload here is a CallPayloadForM800, otherwise
               // ClassCastException; call types other than incoming or missing post nothing.
               CallPayloadForM800 callPayload = (CallPayloadForM800) payload;
               // The type is the receiver of equals, so a null type throws NullPointerException
               // here, whereas sendNotificationToSystem puts the constant first and treats null as
               // an incoming call.
               if (callPayload.getCallNotificationType().equals(CallNotificationPayload.CallNotificationType.INCOMING_CALL)) {
                   showIncomingCallNotification(callPayload);
               } else if(callPayload.getCallNotificationType().equals(CallNotificationPayload.CallNotificationType.MISSING_CALL)) {
                   showMissingCallNotification(callPayload);
               }

           } else {
               // Only InAppNotificationPayload and CallNotificationPayload are handled in the
               // background; anything else reaches this throw.
               throw new UnsupportedOperationException("Payload should be InAppNotificationPayload");
           }
       } else {
           notifyListeners(payload);
       }
       return true;
    }

    @Override
    public boolean sendNotificationToSystem(IBaseNotificationPayload payload) {
        boolean accept = true;
        // Missed-call payloads are shown as missed calls, and every other call payload as incoming.
        // Unknown payload types return false.
        if (payload instanceof CallNotificationPayload) {
            CallPayloadForM800 callPayload = (CallPayloadForM800) payload;
            if (CallNotificationPayload.CallNotificationType.MISSING_CALL.equals(callPayload.getCallNotificationType())) {
                showMissingCallNotification(callPayload);
            } else {
                showIncomingCallNotification(callPayload);
            }
        } else if (payload instanceof NotificationPayload) {
            // The call check runs first, so a payload that is both a call and a
            // NotificationPayload takes the call path.
            NotificationPayload notificationPayload = (NotificationPayload) payload;
            showInAppNotification(notificationPayload.getTitle(), notificationPayload.getPush(), notificationPayload.getJsonPayload());
        } else {
            accept = false;
        }
        return accept;
    }

    private void showIncomingCallNotification(CallPayloadForM800 payload) {
        String message = payload.getCallFrom();
        String title = "Incoming call...";

        Context context = RefSingleton.getInstance().getApplicationContext();
        NotificationManager mNotificationManager = (NotificationManager) RefSingleton.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent("com.domain.sinodynamic.tng.consumer.do.incoming.call.arrived");
        intent.setComponent(new ComponentName("com.ellanix.tng.consumer", "com.ellanix.tng.consumer.view.modern.versatile.VersatileActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Copies the call bundle into the extras, and the action string tells VersatileActivity
        // this is an incoming call rather than the triggered-action intent.
        intent.putExtras(payload.getBundle());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses an existing PendingIntent whose intent
        // matches (same action and component) and replaces its extras, so only the latest call's
        // bundle is delivered.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Creating a channel whose id already exists is accepted by the platform and leaves
        // settings the user changed in place, so running this before every post does no harm.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(mChannel);
            // Fixed id 1: a later missed-call or in-app notification replaces this incoming-call
            // one.
            mNotificationManager.notify(1, getNotification_26(context, title, message, pendingIntent).build());
        } else {
            mNotificationManager.notify(1, getNotification_25(context, title, message, pendingIntent).build());
        }
    }

    private void showMissingCallNotification(CallPayloadForM800 payload) {
        String message = payload.getCallFrom();
        String title = "Missing call...";

        Context context = RefSingleton.getInstance().getApplicationContext();
        NotificationManager mNotificationManager = (NotificationManager) RefSingleton.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(mChannel);
            // A null intent means the builders skip setContentIntent, so tapping only dismisses
            // the notification through auto-cancel.
            mNotificationManager.notify(1, getNotification_26(context, title, message, null).build());
        } else {
            mNotificationManager.notify(1, getNotification_25(context, title, message, null).build());
        }
    }

    private void showInAppNotification(String title, String message, String jsonString) {
        Context context = RefSingleton.getInstance().getApplicationContext();
        NotificationManager mNotificationManager = (NotificationManager) RefSingleton.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent("com.domain.sinodynamic.tng.consumer.do.triggered.action");
        intent.setComponent(new ComponentName("com.ellanix.tng.consumer", "com.ellanix.tng.consumer.view.modern.versatile.VersatileActivity"));
        // Unlike the incoming-call intent there is no SINGLE_TOP; NEW_TASK with CLEAR_TASK clears
        // the existing task before the activity starts. The raw JSON goes under the "message"
        // extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("message", jsonString);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(mChannel);
            mNotificationManager.notify(1, getNotification_26(context, title, message, pendingIntent).build());
        } else {
            mNotificationManager.notify(1, getNotification_25(context, title, message, pendingIntent).build());
        }
    }

    /**
     * Builder for O and later; a null or empty title falls back to "Wallet HK", and sound and
     * vibration come from the channel, not from the builder.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getNotification_26(Context context, String title, String message, PendingIntent intent) {
        Notification.Builder builder = new Notification.Builder(context.getApplicationContext(), channelId)
                .setSmallIcon(R.drawable.small_icon)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
                .setContentTitle(TextUtils.isEmpty(title) ? "Wallet HK" : title)
                .setContentText(message)
                .setAutoCancel(true);

        if (intent != null) {
            builder.setContentIntent(intent);
        }
        return builder;

    }

    /**
     * Builder before O: BigTextStyle lets a long message expand, and DEFAULT_ALL asks for the
     * default sound, vibration and lights, since there is no channel to supply them.
     */
    public NotificationCompat.Builder getNotification_25(Context context, String title, String message, PendingIntent intent) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.small_icon)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
                .setContentTitle(TextUtils.isEmpty(title) ? "Wallet HK" : title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL);
        if (intent != null) {
            builder.setContentIntent(intent);
        }
        return  builder;
    }



    @Override
    public ServantMeta getServantMeta() {
        // Builds a new descriptor on each call; the unique id is the canonical class name, and the
        // true flags declare one shared instance.
        return new ServantMeta() {
            @Override
            public String getUniqueId() {
                return GreatNotificationMessageChannel.class.getCanonicalName();
            }

            @Override
            public String getDisplayName() {
                return GreatNotificationMessageChannel.class.getSimpleName();
            }

            @Override
            public boolean isSingleton() {
                return true;
            }

            @Override
            public boolean canBeShared() {
                return true;
            }
        };
    }

    /**
     * The holder class is initialized on the first call, and JVM class initialization guarantees
     * the instance is created only once.
     */
    public static GreatNotificationMessageChannel getInstance() {
        return NotificationMessengerChannelHolder.instance;
    }

    private static class NotificationMessengerChannelHolder {
        private static final GreatNotificationMessageChannel instance = new GreatNotificationMessageChannel();
    }

    /**
     * The producer always returns the holder instance, which matches isProducedASingleton
     * returning true.
     */
    public static BaseProvider<NotificationMessageChannel, ObjectProducer<NotificationMessageChannel>> getServantProvider() {
        return new BaseProvider<NotificationMessageChannel, ObjectProducer<NotificationMessageChannel>>() {
            @Override
            public boolean isProducedASingleton() {
                return true;
            }
        }.init(new ObjectProducer<NotificationMessageChannel>() {
            @Override
            public NotificationMessageChannel produce() {
                return GreatNotificationMessageChannel.getInstance();
            }
        });
    }
}
