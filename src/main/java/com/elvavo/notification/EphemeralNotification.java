/*
 * Read view over an ephemeral message push: MIME type, data, cid and time-to-live come straight
 * from the attribute map, no body text is generated, and the content type is always ephemeral.
 */
package com.elvavo.notification;

import com.elvavo.chat.message.IM800Message;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EphemeralNotification extends TextMessageNotification {

	private static final String KEY_MIME = "mime";
	private static final String KEY_DATA = "data";
	private static final String KEY_CID = "cid";
	private static final String KEY_TTL = "ttl";

	public EphemeralNotification(@Nonnull DefaultElvavoNotification notification) {
		super(notification);
	}

	public String getMimeType() {
		return notification.getAttribute(KEY_MIME, null);
	}

	public String getData() {
		return notification.getAttribute(KEY_DATA, null);
	}

	public String getCid() {
		return notification.getAttribute(KEY_CID, null);
	}

	public int getTTL() {
		// 0 when the TTL is missing or not an integer.
		return notification.getIntAttribute(KEY_TTL, null, 0);
	}

	@Override
	public @Nullable String genMessageBody() {
		return null;

	}

	@Override
	public @Nonnull IM800Message.MessageContentType getMessageType() {
		return IM800Message.MessageContentType.ephemeral;
	}
}
