/*
 * Marks a call message as on-net or off-net.
 */
package com.domain.sinodynamic.tng.consumer.model.im.message.type.call;

public enum CallType {
    ONNET,
    OFFNET
}
