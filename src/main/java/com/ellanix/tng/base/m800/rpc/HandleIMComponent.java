/*
 * Component for instant-message pushes. It claims GCM intents whose "type" extra equals one of the
 * four IM push-type constants, and it builds an InAppNotificationPayloadImpl from the intent's
 * extras instead of parsing a server JSON message. genPushPayload maps the type to an IMMessage
 * content type and wraps the sender and text in a "data" object. That object goes inside an
 * envelope with app "IM", and the raw message is kept as the push text. handleIt then applies the
 * same control-intent rules as the general component: an optional triggered tag, optional caching
 * as triggered or for reference, and sending now unless DO_NOT_SEND is set.
 */
package com.ellanix.tng.base.m800.rpc;

import com.domain.sinodynamic.tng.consumer.interfacee.m800.NotificationPayloadTag;
import android.content.Intent;
import android.util.Log;

import com.domain.sinodynamic.tng.consumer.interfacee.ResultListener;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.IBaseNotificationPayload;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.NotificationPayloadStore;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.ellanix.tng.base.m800.GreatNotificationMessageChannel;
import com.ellanix.tng.base.m800.MsgServants;
import com.ellanix.tng.base.m800.very.simple.VerySimpleMessenger;

import timber.log.Timber;

public class HandleIMComponent implements RPCEngineComponent {

    /**
     * These are the types accepted by canHandle; genPushPayload's switch has one case for each of
     * them.
     */
    String[] imTypes = {
            PUSH_TYPE_IM_MSG,
            PUSH_TYPE_IM_IMG,
            PUSH_TYPE_IM_AUD,
            PUSH_TYPE_IM_VID,
    };

    @Override
    public boolean canHandle(Intent fromGCM, RPCMetaData metaData) {
        boolean canHandle = false;
        // A missing type extra is null and matches no entry, so the intent is not claimed.
        String type = fromGCM.getStringExtra("type");
        for (String supportType : imTypes) {
            if (supportType.equals(type)) {
                canHandle = true;
                break;
            }
        }
        return canHandle;
    }

    @Override
    public void handleIt(Intent fromGCM, RPCMetaData metaData, final ResultListener<Throwable> result) {

        Intent controlIntent = metaData.getControlIntent();
        ServantManager manager = ServantManager.getManager();

        NotificationPayloadStore payloadStore = manager.getServant(MsgServants.NOTIFICATION_PAYLOAD_STORE);
        try {

            // Any exception while building the payload, for example from the messenger servant,
            // lands in the catch below and reports false.
            InAppNotificationPayloadImpl payload = genPushPayload(fromGCM);
            Log.d("handleIt", "payload: " + payload.toString());

            if (controlIntent != null) {
                // The page reads this tag as onPushReceived's fromBackground.
                if (payload != null && controlIntent.getBooleanExtra(RPCEngineControlKey.IS_TRIGGERED_ACTION, false)) payload.addMetaTag("KEY_IS_TRIGGERED_ACTION", NotificationPayloadTag.VALUE_TRUE);
                if (controlIntent.getBooleanExtra(RPCEngineControlKey.CACHE_IT, false)) {
                    if (controlIntent.getBooleanExtra(RPCEngineControlKey.IS_TRIGGERED_ACTION, false)) {
                        payloadStore.setNotificationPayloadTriggered(payload);
                    } else {
                        payloadStore.setNotificationPayloadForReference(payload);
                    }
                }

                if (!controlIntent.getBooleanExtra(RPCEngineControlKey.DO_NOT_SEND, false)) {
                    //Send it immediately
                    sendToChannel(payload);
                } else {
                    Timber.d("Not sending Intent to Channel right now");
                }

            } else {
                sendToChannel(payload);
            }


            result.onResult(true, null);
        } catch (Exception e) {
            e.printStackTrace();

            result.onResult(false, null);
        }

    }

    private void sendToChannel(IBaseNotificationPayload payload) {
        GreatNotificationMessageChannel.getInstance().sendNotificationToAppropriateComponent(payload);
    }

    @Override
    public RPCComponentMetaData getMetaData() {
        return null;
    }

    public InAppNotificationPayloadImpl genPushPayload(Intent intent) {
        VerySimpleMessenger smsService = ServantManager.getManager().getServant(MsgServants.VERY_SIMPLE_MESSENGER);
        String type = intent.getStringExtra("type");
        // Starts as Text so msgType always has a value. When genPushPayload is reached through
        // handleIt after canHandle, type is one of the four cases, so the switch on the String
        // never sees null.
        String msgType = IMMessage.ContentType.Text.toString();

        switch (type) {
            case PUSH_TYPE_IM_MSG:
                msgType = IMMessage.ContentType.Text.toString();
                break;
            case PUSH_TYPE_IM_IMG:
                msgType = IMMessage.ContentType.Image.toString();
                break;
            case PUSH_TYPE_IM_AUD:
                msgType = IMMessage.ContentType.Audio.toString();
                break;
            case PUSH_TYPE_IM_VID:
                msgType = IMMessage.ContentType.Video.toString();
                break;
        }

        JSONObject data = new JSONObject();
        String message = intent.getStringExtra("message");
        try {
            data.put("msgType", msgType);
            // The sender is taken from the "jid" extra and converted by the messenger's
            // extractIDFromJid.
            data.put("tngNumber", smsService.extractIDFromJid(intent.getStringExtra("jid")));
            // Only plain-text messages carry their text inside data. For image, audio and video
            // types, msg is given null.
            data.put("msg", PUSH_TYPE_IM_MSG.equals(type) ? message : null);

        } catch (JSONException e) {
            // A JSONException here is only logged; building continues with whatever fields data
            // already holds.
            e.printStackTrace();
        }

        Log.d("handleIt", "message: " + message);

        // The envelope uses the keys InAppNotificationFactory reads (title, push, app, template,
        // redirect, data, callBack) plus "code". Its title is empty, and only push, app and data
        // get values. The (Object) casts choose which put overload takes the null.
        JSONObject payload = new JSONObject();
        try {
            payload.put("title", "");
            payload.put("push", message);
            payload.put("app", "IM");
            payload.put("code", (Object) null);
            payload.put("template", (Object) null);
            payload.put("redirect", (Object) null);
            payload.put("data", data);
            payload.put("callBack", (Object) null);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The envelope becomes the JSON payload and the raw message becomes the push text, while
        // title, app and the template-style fields stay unset on the object itself. The cast is
        // needed because setPush is declared on NotificationPayloadImpl and returns that type.
        InAppNotificationPayloadImpl pushPayload = (InAppNotificationPayloadImpl) new InAppNotificationPayloadImpl(payload.toString()).setPush(message);

        return pushPayload;
    }
}
