/*
 * Notification payload that adds a title, push text, app name and creation timestamp to the JSON
 * payload and meta tags of BaseNotificationPayloadImpl. Its setters return this for chaining but
 * are typed as NotificationPayloadImpl, so subclasses cast the result back to their own type.
 */
package com.ellanix.tng.base.m800.rpc;

import com.domain.sinodynamic.tng.consumer.interfacee.m800.NotificationPayload;

public class NotificationPayloadImpl extends BaseNotificationPayloadImpl implements NotificationPayload {

    private String title;

    private String push;

    private String app;
    private long payloadCreatedTime;

    public NotificationPayloadImpl(){
        super();
        // Wall-clock milliseconds taken at construction; nothing sets the field again, so it stays
        // fixed for the object's lifetime.
        payloadCreatedTime = System.currentTimeMillis();
    }


    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getPush() {
        return push;
    }

    @Override
    public String getApp() {
        return app;
    }

    @Override
    public long getPayloadCreatedTime() {
        return payloadCreatedTime;
    }

    public NotificationPayloadImpl setTitle(String title) {
        this.title = title;
        return this;
    }

    public NotificationPayloadImpl setPush(String push) {
        this.push = push;
        return this;
    }

    public NotificationPayloadImpl setApp(String app) {
        this.app = app;
        return this;
    }
}
