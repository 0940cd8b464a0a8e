/*
 * Lazily created singleton that parses a server push JSON string into an
 * InAppNotificationPayloadImpl. It keeps the original string as the payload's JSON text and copies
 * title, push, app, template, redirect, data and callBack into typed fields. The holder class
 * defers creating the instance until getFactory is first called, and class initialisation makes
 * sure it is created once.
 */
package com.ellanix.tng.base.m800.rpc;

import com.data.ellanix.tng.consumer.source.factory.BaseFactory;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.InAppNotificationPayload;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;

public class InAppNotificationFactory extends BaseFactory<InAppNotificationPayload, String> {
    private InAppNotificationFactory(){

    }
    public static InAppNotificationFactory getFactory(){
        return InAppNotificationfactoryHolder.instance;
    }
    private static class InAppNotificationfactoryHolder{
        private static final InAppNotificationFactory instance = new InAppNotificationFactory();
    }
    @Override
    public InAppNotificationPayload generate(String message) {
        InAppNotificationPayload payload = null;
        try {
            JSONObject jsonMessage = new JSONObject(message);
            // title, push and app are read with getString and are required here, while the other
            // fields use optString. A JSONException from any getString call, or from malformed
            // text, makes generate return null.
            String title = jsonMessage.getString("title");
            String push = jsonMessage.getString("push");
            String app = jsonMessage.getString("app");
            String template = jsonMessage.optString("template");
            String redirect = jsonMessage.optString("redirect");
            String data = jsonMessage.optString("data");
            String callBack = jsonMessage.optString("callBack");


            payload = (InAppNotificationPayload) new InAppNotificationPayloadImpl(message)
                    .setTemplateId(template)
                    .setRedirect(redirect)
                    .setExtraData(data)
                    .setCallbackStr(callBack)
                    .setTitle(title)
                    .setPush(push)
                    .setApp(app);


        } catch (JSONException e) {
            e.printStackTrace();
            payload = null;
        }
        return payload;
    }
}
