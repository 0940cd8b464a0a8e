/*
 * Receives MQTT broadcasts and, through an anonymous M800PushHandler, acts on them only once the
 * SDK is initialized. Each intent is routed by its action. A registration intent carries a push
 * token, which is uploaded unless it is empty or equal to the token already recorded as uploaded
 * for MQTT. A push intent has its JSON "new_message" extra flattened into a fresh Bundle and
 * passed to the management layer. Error and unknown actions are ignored.
 */
package com.m800.sdk.notification.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800SDK;
import com.m800.sdk.notification.M800PushHandler;
import com.elvavo.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class M800MqttBroadcastReceiver extends BroadcastReceiver {
    private static final String logTag = M800MqttBroadcastReceiver.class.getSimpleName();

    private void dispatchIntent(Intent i) {
        // A switch on a null action string throws NullPointerException.
        switch (i.getAction()) {
            case "com.m800.mqtt.REGISTRATION":
                String pushToken = i.getStringExtra("registration_message");

                uploadPushToken(pushToken);
                break;
            case "com.m800.mqtt.PUSH":
                handlePushData(i);
                break;
            case "com.m800.mqtt.ERROR":
            default:
                break;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A new handler for each broadcast means each intent is either dispatched now or held by
        // its own listener until initialization.
        M800PushHandler pushHandler = new M800PushHandler(context, intent) {
            @Override
            public void onHandlePushNotification(Context appContext, Intent i) {
                Log.d(logTag,"<handleNotification> handlePushIntent : "
                        + i.getAction());
                dispatchIntent(i);
            }
        };

        pushHandler.handle();
    }

    private void uploadPushToken(String pushToken) {
        if(TextUtils.isEmpty(pushToken)) {
            return;
        }

        // A token equal to the one already stored for MQTT is not sent again.
        if(isPushTokenUploaded(pushToken)) {
            return;
        }

        M800SDK.getInstance().getManagement().updatePushToken(pushToken, IM800Management.PushType.MQTT, new IM800Management.M800ManagementCallback() {
            @Override
            public void complete(boolean success, M800Error error, Bundle extras) {
                // On failure the error code and message are logged and nothing is retried.
                if (!success) {
                    Log.e(logTag, "UpdatePushToken Error code=" + error.getCode()
                            + " message:" + error.getMessage());
                    return;
                }

                Log.i(logTag, "UpdatePushToken Successfully");
            }
        });
    }

    private boolean isPushTokenUploaded(String pushToken) {
        String uploadedPushToken = M800SDK.getInstance().getManagement().getUploadedPushToken(IM800Management.PushType.MQTT);

        return TextUtils.equals(pushToken, uploadedPushToken);
    }

    private void handlePushData(Intent i) {
        Bundle bundle = i.getExtras();

        if (bundle == null) {
            Log.e(logTag, "<handleNotification> Received push without bundle!");
            return;
        }

        // Every extra is logged, but only "new_message" is forwarded below.
        for (String key : bundle.keySet()) {
            Log.i(logTag, key + " = " + bundle.get(key));
        }

        String content = bundle.getString("new_message");
        if (content == null) {
            Log.w(logTag,
                    "<handleNotification> Not a call push!");
        } else {
            // The original extras are replaced, so the management layer gets only the top-level
            // JSON keys, each value read as a string; for example {"a":1} becomes a = "1".
            bundle = new Bundle();

            try {
                JSONObject jsonData = new JSONObject(content);
                Iterator<String> iterator = jsonData.keys();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = jsonData.getString(key);

                    bundle.putString(key, value);
                }
            } catch (JSONException e) {
                // Malformed JSON returns here, so handlePushNotification is not called.
                Log.e(logTag, "<handleNotification> Not a call push!", e);
                return;
            } catch(Exception e) {

            }

            M800SDK.getInstance().getManagement().handlePushNotification(bundle);
        }
    }
}
