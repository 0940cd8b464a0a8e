package com.domain.sinodynamic.tng.consumer.model.im;

/**
 * A text chat message.
 */
public interface IMTextMessage extends IMMessage {
    String getStrMessage();
}
