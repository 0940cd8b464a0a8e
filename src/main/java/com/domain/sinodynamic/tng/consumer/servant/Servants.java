/*
 * Shared ServantKey constants, one per servant type; registering and looking up with the same
 * constant keeps the generic type returned by getServant matched to the provider.
 */
package com.domain.sinodynamic.tng.consumer.servant;

import com.domain.sinodynamic.tng.consumer.interfacee.FriendServant;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.NotificationMessageChannel;
import com.domain.sinodynamic.tng.consumer.interfacee.services.DumbManager;

/**
 * servant key
 */

public class Servants {

    /**
     * The name string also appears in duplicate-provider log messages.
     */
    public static final ServantKey<DumbManager> DUMB_MANAGER = new ServantKey<>("DUMB_MANAGER", DumbManager.class);


    public static final ServantKey<NotificationMessageChannel> NOTIFICATION_MESSAGE_CHANNEL = new ServantKey<>("NOTIFICATION_MESSAGE_CHANNEL", NotificationMessageChannel.class);

    public static final ServantKey<FriendServant> FRIEND_MANAGER = new ServantKey<>("FRIEND_MANAGER", FriendServant.class);

}
