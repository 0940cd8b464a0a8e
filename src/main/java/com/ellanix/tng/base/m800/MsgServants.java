/*
 * Typed servant keys, each pairing a string name with the interface it resolves to. The trailing
 * {} makes each key an anonymous subclass, so its generic type argument is recorded in that
 * class's generic superclass and can be read at runtime.
 */
package com.ellanix.tng.base.m800;

import com.domain.sinodynamic.tng.consumer.interfacee.m800.NotificationPayloadStore;
import com.domain.sinodynamic.tng.consumer.servant.ServantKey;
import com.ellanix.tng.base.m800.very.simple.VerySimpleMessenger;

public class MsgServants {

    public static final ServantKey<MessengerManager> MESSENGER_MANAGER = new ServantKey<MessengerManager>("MESSENGER_MANAGER", MessengerManager.class) {};
    public static final ServantKey<NotificationPayloadStore> NOTIFICATION_PAYLOAD_STORE = new ServantKey<NotificationPayloadStore>("NOTIFICATION_PAYLOAD_STORE", NotificationPayloadStore.class) {};
    public static final ServantKey<VerySimpleMessenger> VERY_SIMPLE_MESSENGER = new ServantKey<VerySimpleMessenger>("VERY_SIMPLE_MESSENGER", VerySimpleMessenger.class) {};
}
