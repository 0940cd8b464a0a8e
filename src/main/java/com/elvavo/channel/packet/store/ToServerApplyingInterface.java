/*
 * Gives access to a ServerApplying, which may be null when there is none.
 */
package com.elvavo.channel.packet.store;

import com.elvavo.channel.packet.store.dto.ServerApplying;

import javax.annotation.Nullable;

public interface ToServerApplyingInterface {

    @Nullable
    ServerApplying getApplying();
}
