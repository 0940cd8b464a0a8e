/*
 * Engine component that claims GCM intents whose extras M800CallNotification recognises as an
 * incoming-call or missed-call notification, and turns them into a CallPayloadForM800 for the
 * notification message channel. canHandle and handleIt run the same detection on the intent's
 * extras. handleIt then reads the sender from the "f" extra, converts it with the messenger
 * servant's extractIDFromJid, and sends one payload carrying the caller, the whole Bundle and the
 * matching call type. The result listener is told true on every path, including when nothing was
 * sent.
 */
package com.ellanix.tng.base.m800.rpc;

import android.content.Intent;
import android.os.Bundle;

import com.domain.sinodynamic.tng.consumer.interfacee.ResultListener;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.CallNotificationPayload;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.NotificationMessageChannel;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.domain.sinodynamic.tng.consumer.servant.Servants;
import com.domain.sinodynamic.tng.consumer.util.TextUtils;
import com.m800.msme.api.M800CallNotification;
import com.ellanix.tng.base.m800.MsgServants;
import com.ellanix.tng.base.m800.payload.CallPayloadForM800;
import com.ellanix.tng.base.m800.very.simple.VerySimpleMessenger;

import timber.log.Timber;

public class HandleCallComponent implements RPCEngineComponent {
    @Override
    public boolean canHandle(Intent fromGCM, RPCMetaData metaData) {
        Timber.d("canHandle intent: %s", fromGCM);
        boolean result = false;
        // A null intent, or one without extras, is never claimed.
        if(fromGCM != null && fromGCM.getExtras() != null){
            Bundle bundle = fromGCM.getExtras();
            ServantManager manager = ServantManager.getManager();
            VerySimpleMessenger messengerServant = manager.getServant(MsgServants.VERY_SIMPLE_MESSENGER);
            boolean incomingCallNotification = M800CallNotification.isIncomingCallNotification(bundle);
            boolean missedCallNotification = M800CallNotification.isMissedCallNotification(bundle);
            result = incomingCallNotification || missedCallNotification;


        }
        return result;
    }

    @Override
    public void handleIt(Intent fromGCM, RPCMetaData metaData, ResultListener<Throwable> result) {
        if(fromGCM != null && fromGCM.getExtras() != null){
            Bundle bundle = fromGCM.getExtras();
            ServantManager manager = ServantManager.getManager();
            VerySimpleMessenger messengerServant = manager.getServant(MsgServants.VERY_SIMPLE_MESSENGER);
            boolean incomingCallNotification = M800CallNotification.isIncomingCallNotification(bundle);
            boolean missedCallNotification = M800CallNotification.isMissedCallNotification(bundle);

            NotificationMessageChannel messageChannel = manager.getServant(Servants.NOTIFICATION_MESSAGE_CHANNEL);


            String from = bundle.getString("f");
            // An empty or missing sender sends nothing, but success is still reported below.
            if(!TextUtils.isEmpty(from)){
                String callFrom = messengerServant.extractIDFromJid(from);
                // If the bundle matches both checks, only the incoming-call payload is sent,
                // because incoming is tested first.
                if(incomingCallNotification){

                    messageChannel.sendNotificationToAppropriateComponent(new CallPayloadForM800()
                            .setCallFrom(callFrom)
                            .setBundle(bundle)
                            .setCallNotificationType(CallNotificationPayload.CallNotificationType.INCOMING_CALL)
                    );

                }else if(missedCallNotification){

                    messageChannel.sendNotificationToAppropriateComponent(new CallPayloadForM800()
                            .setCallFrom(callFrom)
                            .setBundle(bundle)
                            .setCallNotificationType(CallNotificationPayload.CallNotificationType.MISSING_CALL)
                    );
                }

            }



        }
        // Reached on every path, including a null intent or missing extras, so the engine always
        // sees success from this component.
        result.onResult(true, null);
    }


    @Override
    public RPCComponentMetaData getMetaData() {
        return null;
    }
}
