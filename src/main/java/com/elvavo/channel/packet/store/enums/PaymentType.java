package com.elvavo.channel.packet.store.enums;

/**
 * How a store item is paid for.
 */
public enum PaymentType {
	Free,
	Android
}
