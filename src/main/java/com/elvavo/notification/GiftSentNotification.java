/*
 * Gift-sent push that adds the carrier and transaction id, both read live from the attribute map,
 * to the shared gift fields and JSON body. The no-argument constructor starts an empty
 * notification typed as GiftSent; the package-private one accepts a different mapper for body
 * serialisation.
 */
package com.elvavo.notification;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.annotation.Nonnull;

public class GiftSentNotification extends GiftNotification {

	private static final String KEY_CARRIER = "carrier";
	private static final String KEY_TRANSACTION_ID = "transactionId";

	public GiftSentNotification(@Nonnull DefaultElvavoNotification notification) {
		super(notification);
	}

	public GiftSentNotification() {
		super(new DefaultElvavoNotification());
		notification.setType(ElvavoPushNotificationType.GiftSent.getType());
	}

	GiftSentNotification(@Nonnull DefaultElvavoNotification notification,
						 @Nonnull ObjectMapper mapper) {
		super(notification, mapper);
	}

	/**
	 * @return Carrier for the transaction.
	 */
	public String getCarrier() {
		return notification.getAttribute(KEY_CARRIER, null);
	}

	/**
	 * @return Order/Transaction Id of the transaction.
	 */
	public String getTransactionId() {
		return notification.getAttribute(KEY_TRANSACTION_ID, null);
	}
}
