/*
 * Turns an SMS-received broadcast into one SMSObj and hands it to every registered listener.
 * onReceive rebuilds each PDU into an SmsMessage, joins their bodies in order and takes the sender
 * from the last part. If no sender is found, it passes on an SMSObj whose sender and message are
 * null. Listeners are kept in a list that skips an instance already registered.
 */
package com.ellanix.tng.base.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.data.ellanix.tng.consumer.model.SMSObj;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Listen to Messages Intent and pass each received SMS to the registered listeners
 */
public class SmsReceiver extends BroadcastReceiver {
    public static final String INTENT_ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    private List<SMSListener> listeners = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("onReceive intent: %s", intent);
        if (intent.getAction().equals(INTENT_ACTION_SMS_RECEIVED)) {
            Bundle bundle = intent.getExtras();
            String from = null;
            if (bundle != null) {
                // pdus holds one raw byte array per message part, and a long SMS arrives as
                // several parts that are joined below.
                Object[] smsExtra = (Object[]) bundle.get("pdus");
                if (smsExtra != null) {
                    SmsMessage[] smgs = new SmsMessage[smsExtra.length];
                    for (int i = 0; i < smgs.length; i++) {
                        // From API 23 (M) each PDU is parsed with the format string from the same
                        // bundle. Older versions use the parser that takes only the bytes.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String format = bundle.getString("format");
                            smgs[i] = SmsMessage.createFromPdu((byte[]) smsExtra[i], format);
                        } else {
                            smgs[i] = SmsMessage.createFromPdu((byte[]) smsExtra[i]);
                        }
                        // This is overwritten on each pass, so the sender is that of the last
                        // part. With zero parts it stays null and the empty SMS is sent.
                        from = smgs[i].getOriginatingAddress();
                    }
                    if (!TextUtils.isEmpty(from)) {
                        String body = "";
                        // Parts are concatenated in array order, so parts "ab" and "cd" give
                        // "abcd".
                        for (SmsMessage smg : smgs) {
                            body += smg.getMessageBody();
                        }
                        dispatchSms(context, from, body);
                    } else {
                        //dispatch an empty sms
                        dispatchSms(context, null, null);
                    }
                }
            }
        }
    }

    /**
     * Wraps the sender and body in an SMSObj through its chained setters and passes it to the
     * listeners.
     */
    private void dispatchSms(final Context context, final String caller, final String message) {
        notifyListeners(new SMSObj().setFrom(caller).setMessage(message));
    }

    /**
     * The check uses identity, so registering the same instance a second time does nothing.
     */
    public void registerSMSListener(SMSListener listener) {
        for (int i = 0; i < listeners.size(); i++) {
            if (listener == listeners.get(i))
                return;
        }
        listeners.add(listener);
    }

    /**
     * Removes every entry identical to the listener. i is stepped back after each removal so the
     * entry shifted into that slot is still checked.
     */
    public void unregisterSMSListener(SMSListener listener) {
        for (int i = 0; i < listeners.size(); i++) {
            if (listener == listeners.get(i)) {
                listeners.remove(i);
                i--;
            }
        }
    }

    private void notifyListeners(SMSObj smsObj) {
        for (SMSListener listener : listeners) {
            // An exception from one listener is printed and swallowed, so the remaining listeners
            // are still notified.
            try {
                listener.onMessageReceived(smsObj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface SMSListener {
        void onMessageReceived(SMSObj smsObj);
    }
}
