/*
 * Engine component that claims any GCM intent whose "message" extra parses as a JSON object. It
 * builds an InAppNotificationPayload from that text through InAppNotificationFactory and hands it
 * to GreatNotificationMessageChannel. When the metadata carries a control intent, its flags decide
 * three things: whether the payload is tagged as triggered, whether it is cached in the payload
 * store as triggered or for reference, and whether sending is deferred. Without a control intent
 * the payload is sent straight away.
 */
package com.ellanix.tng.base.m800.rpc;

import com.domain.sinodynamic.tng.consumer.interfacee.m800.NotificationPayloadTag;
import android.content.Intent;

import com.domain.sinodynamic.tng.consumer.interfacee.ResultListener;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.IBaseNotificationPayload;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.InAppNotificationPayload;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.NotificationPayloadStore;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.ellanix.tng.base.m800.GreatNotificationMessageChannel;
import com.ellanix.tng.base.m800.MsgServants;

import timber.log.Timber;

public class HandleGenerallyComponent implements RPCEngineComponent {

    @Override
    public boolean canHandle(Intent fromGCM, RPCMetaData metaData) {
        boolean result = false;
        // A JSONException or NullPointerException while parsing leaves the result false, so the
        // intent is not claimed.
        String message = fromGCM.getStringExtra("message");

        try {
            JSONObject jsonMessage = new JSONObject(message);
            result = true;
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Provide the ability to send it or not
     */
    @Override
    public void handleIt(Intent fromGCM, RPCMetaData metaData, final ResultListener<Throwable> result) {
        String message = fromGCM.getStringExtra("message");
        Intent controlIntent = metaData.getControlIntent();
        ServantManager manager = ServantManager.getManager();
        NotificationPayloadStore payloadStore = manager.getServant(MsgServants.NOTIFICATION_PAYLOAD_STORE);
        try {
            // The factory returns null when parsing throws a JSONException, so payload may be null
            // in the steps below.
            InAppNotificationPayload payload = InAppNotificationFactory.getFactory().generate(message);
            if(controlIntent != null){
                // The page reads this tag as onPushReceived's fromBackground.
                if (payload != null && controlIntent.getBooleanExtra(RPCEngineControlKey.IS_TRIGGERED_ACTION, false)) payload.addMetaTag("KEY_IS_TRIGGERED_ACTION", NotificationPayloadTag.VALUE_TRUE);
                // Caching happens before sending, so the store holds the payload even when
                // DO_NOT_SEND defers delivery.
                if(controlIntent.getBooleanExtra(RPCEngineControlKey.CACHE_IT, false)){
                    if(controlIntent.getBooleanExtra(RPCEngineControlKey.IS_TRIGGERED_ACTION, false)){
                        payloadStore.setNotificationPayloadTriggered(payload);
                    }else{
                        payloadStore.setNotificationPayloadForReference(payload);
                    }
                }

                if(!controlIntent.getBooleanExtra(RPCEngineControlKey.DO_NOT_SEND, false)){
                    //Send it immediately
                    sendToChannel(payload);
                }else{
                    Timber.d("Not sending Intent to Channel right now");
                }

            }else{
                sendToChannel(payload);
            }


            // Success is reported after the payload is sent or deliberately held back. An
            // exception from the factory, the store or the channel reports false instead.
            result.onResult(true, null);
        }catch (Exception e){
            e.printStackTrace();

            result.onResult(false, null);
        }

    }

    private void sendToChannel(IBaseNotificationPayload payload){
        GreatNotificationMessageChannel.getInstance().sendNotificationToAppropriateComponent(payload);
    }

    @Override
    public RPCComponentMetaData getMetaData() {
        return null;
    }
}
