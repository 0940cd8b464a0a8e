/*
 * Base for requests to centralized storage: the constructor addresses every request to "cs."
 * followed by the carrier name.
 */
package com.elvavo.chat.packet;

import android.support.annotation.NonNull;

import com.elvavo.channel.packet.ElvavoIQ;

abstract class CentralizedStorageRequest extends ElvavoIQ {
    private static final String CS_PREFIX = "cs.";

    CentralizedStorageRequest(@NonNull String carrierName) {
        setTo(CS_PREFIX + carrierName);
    }
}
