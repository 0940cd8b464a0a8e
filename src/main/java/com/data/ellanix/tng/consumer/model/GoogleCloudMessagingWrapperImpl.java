/*
 * Adapts the Google Cloud Messaging client to GoogleCloudMessagingWrapper by forwarding
 * registration requests.
 */
package com.data.ellanix.tng.consumer.model;

import com.domain.sinodynamic.tng.consumer.interfacee.google.cloud.messaging.GoogleCloudMessagingWrapper;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GoogleCloudMessagingWrapperImpl implements GoogleCloudMessagingWrapper {

    private GoogleCloudMessaging messaging;

    public GoogleCloudMessagingWrapperImpl(GoogleCloudMessaging messaging) {
        this.messaging = messaging;
    }

    @Override
    public String register(String senderId) throws IOException {
        // Any IOException thrown by the client's register call propagates to the caller unchanged.
        return messaging.register(senderId);
    }
}
