/*
 * Read view over a file message push whose content type is chosen once in the constructor and
 * cached. Ephemeral notification types take priority; otherwise the main part of the MIME type
 * picks the content type, with file as the fallback. The remaining getters read file name, expiry,
 * size, URL and thumbnail cid live from the attribute map.
 */
package com.elvavo.notification;

import com.elvavo.chat.message.IM800Message;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FileMessageNotification extends TextMessageNotification {

	private static final String KEY_FILE_NAME = "file_name";
	private static final String KEY_EXPIRATION = "exp";
	private static final String KEY_MIME = "mime";
	private static final String KEY_SIZE = "size";
	private static final String KEY_FILE_URL = "file_url";
	private static final String KEY_THUMBNAIL_CID = "tn_cid";

	private IM800Message.MessageContentType messageType;

	public FileMessageNotification(@Nonnull DefaultElvavoNotification notification) {
		super(notification);

		if (notification.getNotificationType() == ElvavoPushNotificationType.IncomingEphemeral ||
		    notification.getNotificationType() == ElvavoPushNotificationType.IncomingEphemeralSocial) {
			messageType = IM800Message.MessageContentType.ephemeral;
		} else {
			String mimeType = getMimeType();
			if (mimeType == null) {
				messageType = IM800Message.MessageContentType.file;
			} else {
				// "image" becomes the content type only if the enum has a constant with exactly
				// that name; valueOf is case-sensitive, so an unmatched or differently cased part
				// falls back to file, and a MIME value without "/" is used whole.
				String mainType = mimeType.split("/")[0]; // Get main MIME type, exp - image/jpeg
				try {
					messageType = IM800Message.MessageContentType.valueOf(mainType);
				} catch (IllegalArgumentException e) {
					messageType = IM800Message.MessageContentType.file;
				}
			}
		}
	}

	public String getFileName() {
		return notification.getAttribute(KEY_FILE_NAME, null);
	}

	public String getExpiration() {
		return notification.getAttribute(KEY_EXPIRATION, null);
	}

	public String getMimeType() {
		return notification.getAttribute(KEY_MIME, null);
	}

	public long getFileSize() {
		// 0 when the size is missing or not a valid long.
		return notification.getLongAttribute(KEY_SIZE, null, 0);
	}

	public String getUrl() {
		return notification.getAttribute(KEY_FILE_URL, null);
	}

	public String getThumbnailCid() {
		return notification.getAttribute(KEY_THUMBNAIL_CID, null);
	}

	@Override
	public @Nullable String genMessageBody() {
		return getBody();
	}

	@Override
	public @Nonnull IM800Message.MessageContentType getMessageType() {
		return messageType;
	}
}
