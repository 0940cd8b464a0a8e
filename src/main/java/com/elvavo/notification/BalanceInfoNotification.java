/*
 * Typed read view over a balance-info push: each getter parses one attribute from the wrapped
 * notification's map on every call and falls back to a default when the key is missing or
 * unparseable. The no-argument constructor starts an empty notification already typed as
 * BalanceInfo, so values can be filled in through setAttribute.
 */
package com.elvavo.notification;

import com.elvavo.chat.message.IM800Message;

import javax.annotation.Nonnull;

public class BalanceInfoNotification extends DefaultNotificationWrapper {

	private static final String KEY_BALANCE = "balance";
	private static final String KEY_CURRENCY = "currency";
	private static final String KEY_EXPIRATION_DATE = "expirationDate";
	private static final String KEY_ACCOUNT_STATUS = "accountStatus";
	private static final String KEY_CREDIT_STATUS = "creditStatus";

	public BalanceInfoNotification(@Nonnull DefaultElvavoNotification notification) {
		super(notification);
	}

	public BalanceInfoNotification() {
		super(new DefaultElvavoNotification());
		notification.setType(ElvavoPushNotificationType.BalanceInfo.getType());
	}

	public double getBalance() {
		// Returns 0 when the balance is missing or not a number, so a zero balance and an absent
		// one look the same.
		return notification.getDoubleAttribute(KEY_BALANCE, null, 0);
	}

	public int getCurrency() {
		return notification.getIntAttribute(KEY_CURRENCY, null, 0);
	}

	public String getExpirationDate() {
		return notification.getAttribute(KEY_EXPIRATION_DATE, null);
	}

	public int getAccountStatus() {
		// -1 marks a status that is missing or not an integer, here and in getCreditStatus.
		return notification.getIntAttribute(KEY_ACCOUNT_STATUS, null, -1);
	}

	public int getCreditStatus() {
		return notification.getIntAttribute(KEY_CREDIT_STATUS, null, -1);
	}

	@Override
	public void setAttribute(@Nonnull String name, @Nonnull String value) {
		notification.setAttribute(name, value);
	}

	@Override
	public String genMessageBody() {
		return null;
	}

	@Override
	public @Nonnull IM800Message.MessageContentType getMessageType() {
		return IM800Message.MessageContentType.push;
	}
}
