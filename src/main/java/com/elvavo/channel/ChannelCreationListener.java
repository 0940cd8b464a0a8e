/*
 * Callbacks for channel creation and authentication: a created channel, a successful login with
 * its id and server time, or a failure.
 */
package com.elvavo.channel;

import com.elvavo.type.ElvavoError;

import java.util.Date;

/**
 * Listener for channel creation and authentication events
 */
public interface ChannelCreationListener {
    void channelCreated(ChannelPacket channel);
    void channelAuthenticated(ChannelPacket channel, String jabberId, Date serverTime);
    void channelAuthenticationFailed(ElvavoError error, String detail);
}
