/*
 * Adds conference thread and session lookups to a call notification and always reports the call
 * content type, even for the notification types the parent reports as push.
 */
package com.elvavo.notification;

import com.elvavo.chat.message.IM800Message;

import javax.annotation.Nonnull;

public class ConferenceCallNotification extends CallNotification {

	private static final String KEY_THREAD = "thread";
	private static final String SHORT_KEY_THREAD = "g";

	private static final String KEY_SESSION_ID = "sessionId";
	private static final String KEY_SESSION = "session";

	public ConferenceCallNotification(@Nonnull DefaultElvavoNotification notification) {
		super(notification);
	}

	public String getThread() {
		// Unlike the parent's getters, the long key is tried first and "g" second; the session id
		// likewise falls back from "sessionId" to "session".
		return notification.getAttribute(KEY_THREAD, SHORT_KEY_THREAD);
	}

	public String getSessionId() {
		return notification.getAttribute(KEY_SESSION_ID, KEY_SESSION);
	}

	@Override
	public @Nonnull IM800Message.MessageContentType getMessageType() {
		return IM800Message.MessageContentType.call;
	}
}
