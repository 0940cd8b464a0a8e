/*
 * Common base for gift pushes: getters read the name, username, store item id and icon URI from
 * the attribute map, and genMessageBody packs the body text, a store link and the icon into a JSON
 * message. The mapper field is package-visible, so subclasses reuse it for parsing.
 */
package com.elvavo.notification;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.json.ElvavoJson;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class GiftNotification extends DefaultNotificationWrapper {

	private static final String STORE_LINK_PREFIX = "inapp://store/";
	private static final String STORE_DETAIL_LINK_PREFIX = "inapp://store/store_detail/?itemid=";

	private static final String KEY_NAME = "name";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_ITEM = "item";
	private static final String KEY_ICON = "icon";

	ObjectMapper mapper;

	/**
	 * Uses ElvavoJson.objectMapperWithNonNull(); the package-private constructor takes another
	 * mapper.
	 */
	public GiftNotification(@Nonnull DefaultElvavoNotification notification) {
		this(notification, ElvavoJson.objectMapperWithNonNull());
	}

	GiftNotification(@Nonnull DefaultElvavoNotification notification,
					 @Nonnull ObjectMapper mapper) {
		super(notification);
		this.mapper = mapper;
	}

	public String getName() {
		return notification.getAttribute(KEY_NAME, null);
	}

	public String getUsername() {
		return notification.getAttribute(KEY_USERNAME, null);
	}

	public String getItemId() {
		return notification.getAttribute(KEY_ITEM, null);
	}

	public String getItemIconUri() {
		return notification.getAttribute(KEY_ICON, null);
	}

	@Override
	public @Nullable String genMessageBody() {
		ElvavoJsonMessage message = new ElvavoJsonMessage();
		message.setText(notification.getBody());

		String itemId = getItemId();
		if (itemId == null) {
			message.setLink(STORE_LINK_PREFIX);
		} else {
			message.setLink(STORE_DETAIL_LINK_PREFIX + itemId);
		}

		// Null when the icon attribute is absent.
		message.setImageUrl(getItemIconUri());

		String body = null;

		try {
			 // A serialisation error is logged and null is returned, so callers must handle a
			 // missing body.
			 body = mapper.writeValueAsString(message);
		} catch (JsonProcessingException e) {
			Log.e("Error on creating GiftNotification message body", e);
		}

		return body;
	}

	@Override
	public @Nonnull IM800Message.MessageContentType getMessageType() {
		return IM800Message.MessageContentType.json;
	}
}
