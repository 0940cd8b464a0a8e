/*
 * In-app notification payload that adds a template ID, redirect, extra data and a callback string
 * to the title, push text, app name and creation time of NotificationPayloadImpl. The constructor
 * stores the full JSON text, and the chained setters fill the typed fields.
 * InAppNotificationFactory fills all of these fields from the parsed JSON, while HandleIMComponent
 * sets only the push text.
 */
package com.ellanix.tng.base.m800.rpc;

import com.domain.sinodynamic.tng.consumer.interfacee.m800.InAppNotificationPayload;

public class InAppNotificationPayloadImpl extends NotificationPayloadImpl implements InAppNotificationPayload {
    private String templateId;
    private String redirect;
    private String extraData;

    private String callbackStr;

    public InAppNotificationPayloadImpl(String jsonPayload) {
        setJsonPayload(jsonPayload);
    }

    @Override
    public String getTemplateId() {
        return templateId;
    }

    @Override
    public String getRedirect() {
        return redirect;
    }

    @Override
    public String getExtraData() {
        return extraData;
    }

    @Override
    public String getCallbackStr() {
        return callbackStr;
    }

    public InAppNotificationPayloadImpl setTemplateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    public InAppNotificationPayloadImpl setRedirect(String redirect) {
        this.redirect = redirect;
        return this;
    }

    public InAppNotificationPayloadImpl setExtraData(String extraData) {
        this.extraData = extraData;
        return this;
    }

    public InAppNotificationPayloadImpl setCallbackStr(String callbackStr) {
        this.callbackStr = callbackStr;
        return this;
    }

    @Override
    public String toString() {
        // Used by HandleIMComponent's debug log. It prints the JSON payload and the four added
        // fields, but not title, push or app.
        return "InAppNotificationPayloadImpl{" +
                "jsonPayload='" + this.getJsonPayload() + '\'' +
                ", template='" + templateId + '\'' +
                ", redirect='" + redirect + '\'' +
                ", data='" + extraData + '\'' +
                ", callBack='" + callbackStr + '\'' +
                '}';
    }
}
