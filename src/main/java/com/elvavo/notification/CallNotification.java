/*
 * Exposes call details from a call push's attributes, each getter reading the map on every call
 * with no caching. Media and call type are derived with the defaults AUDIO and ONNET, so those two
 * getters never return null. The message type depends on the notification type, which setType can
 * change on the wrapped notification.
 */
package com.elvavo.notification;

import com.m800.sdk.call.M800CallMedia;
import com.m800.sdk.call.M800CallType;
import com.elvavo.chat.message.IM800Message;

import javax.annotation.Nonnull;

import proguard.annotation.KeepClassMemberNames;

/**
 Call notification. Attributes are looked up by their short key first, then by their long key,
 except the server id, whose short key is shared with the status code and is tried second.
 */
@KeepClassMemberNames
public class CallNotification extends DefaultNotificationWrapper {

	private static final String KEY_CALLER_NAME = "callerName";
	private static final String SHORT_KEY_CALLER_NAME = "n";

	private static final String KEY_CALL_ID = "callId";
	private static final String SHORT_KEY_CALL_ID = "c";

	private static final String KEY_STATUS_CODE = "statusCode";
	private static final String SHORT_KEY_STATUS_CODE = "s";

	private static final String KEY_CALLER = "caller";
	private static final String SHORT_KEY_CALLER = "f";

	private static final String KEY_MEDIA = "media";
	private static final String SHORT_KEY_MEDIA = "m";

	private static final String MEDIA_AUDIO = "audio";
	private static final String MEDIA_VIDEO = "video";

	private static final String KEY_CALLEE = "callee";
	private static final String SHORT_KEY_CALLEE = "e";

	private static final String KEY_DURATION = "duration";
	private static final String SHORT_KEY_DURATION = "d";

	private static final String KEY_TYPE = "type";
	private static final String SHORT_KEY_TYPE = "ty";

	private static final String KEY_RECORD_ID = "recordId";
	private static final String SHORT_KEY_RECORD_ID = "r";

	private static final String KEY_SERVER_ID = "serverId";
	private static final String SHORT_KEY_SERVER_ID = "s";

	private static final String KEY_STANZA_ID = "id";

	public CallNotification(@Nonnull DefaultElvavoNotification notification) {
		super(notification);
	}

	/**
	 * Goes through the wrapped notification's setType, which also re-derives its notification
	 * type, so it changes what getMessageType returns.
	 */
	public void setType(@Nonnull String type) {
		notification.setType(type);
	}

	public String getName() {
		return notification.getAttribute(SHORT_KEY_CALLER_NAME, KEY_CALLER_NAME);
	}

	public String getCallId() {
		return notification.getAttribute(SHORT_KEY_CALL_ID, KEY_CALL_ID);
	}

	public String getServerId() {
		return notification.getAttribute(KEY_SERVER_ID, SHORT_KEY_SERVER_ID);
	}

	public String getCaller() {
		return notification.getAttribute(SHORT_KEY_CALLER, KEY_CALLER);
	}

	/**
	 * Tokens are split on "|" and compared ignoring case; unknown tokens are skipped. Example:
	 * "Audio|video" gives AUDIO_VIDEO, "video" gives VIDEO, and "screen" or a missing attribute
	 * gives AUDIO.
	 */
	public M800CallMedia getMedia() {
		boolean includeAudio = false;
		boolean includeVideo = false;

		String media = notification.getAttribute(SHORT_KEY_MEDIA, KEY_MEDIA);

		if (media != null) {
			String[] medias = media.split("\\|");
			for (String m : medias) {
				if (MEDIA_AUDIO.equalsIgnoreCase(m)) {
					includeAudio = true;
				} else if (MEDIA_VIDEO.equalsIgnoreCase(m)) {
					includeVideo = true;
				}
			}

			if (includeAudio && includeVideo) {
				return M800CallMedia.AUDIO_VIDEO;
			} else if (includeAudio) {
				return M800CallMedia.AUDIO;
			} else if (includeVideo) {
				return M800CallMedia.VIDEO;
			}
		}

		//Default to AUDIO
		return M800CallMedia.AUDIO;
	}

	public String getCallee() {
		return notification.getAttribute(SHORT_KEY_CALLEE, KEY_CALLEE);
	}

	/**
	 * 0 when the duration is missing or not a valid long.
	 */
	public long getDuration() {
		return notification.getLongAttribute(SHORT_KEY_DURATION, KEY_DURATION, 0l);
	}

	public String getRecordId() {
		return notification.getAttribute(SHORT_KEY_RECORD_ID, KEY_RECORD_ID);
	}

	/**
	 * Read only under "id", with no fallback key.
	 */
	public String getStanzaId() {
		return notification.getAttribute(KEY_STANZA_ID, null);
	}

	/**
	 * -1 when the status is missing or not an integer.
	 */
	public int getStatusCode() {
		return notification.getIntAttribute(SHORT_KEY_STATUS_CODE, KEY_STATUS_CODE, -1);
	}

	public M800CallType getCallType() {
		String type = notification.getAttribute(SHORT_KEY_TYPE, KEY_TYPE);
		M800CallType callType = (type == null) ? null : M800CallType.fromString(type);

		//Fall back to ONNET
		return callType == null ? M800CallType.ONNET : callType;
	}

	@Override
	public String genMessageBody() {
		// Delegates to the wrapped notification, which returns its raw body.
		return notification.genMessageBody();
	}

	@Override
	public @Nonnull IM800Message.MessageContentType getMessageType() {
		// Incoming and answered calls, social or not, are reported as push; every other type,
		// including a null notification type, is reported as call.
		if (getNotificationType() == ElvavoPushNotificationType.IncomingCall ||
			getNotificationType() == ElvavoPushNotificationType.IncomingCallSocial ||
			getNotificationType() == ElvavoPushNotificationType.AnsweredCall ||
			getNotificationType() == ElvavoPushNotificationType.AnsweredCallSocial) {
			return IM800Message.MessageContentType.push;
		} else {
			return IM800Message.MessageContentType.call;
		}
	}
}
