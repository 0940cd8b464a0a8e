/*
 * Gift-received push that adds an embedded "applying" JSON attribute, parsed on each call with the
 * mapper inherited from the gift base. The no-argument constructor creates an empty notification
 * already typed as GiftReceived, ready to be filled through setAttribute.
 */
package com.elvavo.notification;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.channel.packet.store.dto.ServerApplying;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GiftReceivedNotification extends GiftNotification {

	private static final String KEY_APPLYING = "applying";

	public GiftReceivedNotification(@Nonnull DefaultElvavoNotification notification) {
		super(notification);
	}

	public GiftReceivedNotification() {
		super(new DefaultElvavoNotification());
		notification.setType(ElvavoPushNotificationType.GiftReceived.getType());
	}

	GiftReceivedNotification(@Nonnull DefaultElvavoNotification notification,
							 @Nonnull ObjectMapper mapper) {
		super(notification, mapper);
	}

	/**
	 * @return The applying information parsed from the notification. Would be <code>null</code> if it is
	 * missing or cannot be parsed.
	 */
	public @Nullable ServerApplying getApplying() {
		String applyingString = notification.getAttribute(KEY_APPLYING, null);

		ServerApplying applying = null;
		if (applyingString != null) {
			try {
				// Any exception from parsing, not only JSON errors, is logged and turned into a
				// null result.
				applying = mapper.readValue(applyingString, ServerApplying.class);
			} catch (Exception e) {
				Log.e("Get notification applying failed!", e);
			}
		}

		return applying;
	}
}
