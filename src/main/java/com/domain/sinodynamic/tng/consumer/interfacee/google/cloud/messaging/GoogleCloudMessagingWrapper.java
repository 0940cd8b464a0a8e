package com.domain.sinodynamic.tng.consumer.interfacee.google.cloud.messaging;

import java.io.IOException;

/**
 * Registers the device with Google Cloud Messaging and returns its token.
 */
public interface GoogleCloudMessagingWrapper {
    String register(String senderId) throws IOException;
}
