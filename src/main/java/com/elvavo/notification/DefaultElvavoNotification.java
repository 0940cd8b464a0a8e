/*
 * Holds a push notification as Jackson maps it: a type string, a body and a list of named
 * attributes. Setting the type also resolves the enum type, and setting the list copies each pair
 * into a name-to-value map that every lookup and typed wrapper reads. The package-private getters
 * turn map values into strings, booleans, ints, doubles or longs, trying a fallback key and
 * returning the caller's default on absence or bad format.
 */
package com.elvavo.notification;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.management.messages.dto.MUMSAttribute;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class DefaultElvavoNotification implements ElvavoNotification {

	private String type;
	private String body;
	private List<MUMSAttribute> attributes;

	@JsonIgnore
	private ElvavoPushNotificationType notificationType;
	@JsonIgnore
	private List<EmbeddedJsonElement> elements;
	@JsonIgnore
	private Map<String, String> notificationAttributes;

	public DefaultElvavoNotification() {
		this.notificationAttributes = new HashMap<>();
	}

	public void setType(String type) {
		this.type = type;
		// A null type leaves any previously resolved notification type in place.
		if (type != null) {
			this.notificationType = ElvavoPushNotificationType.fromString(type);
		}
	}

	@Override
	public String getType() {
		return type;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getBody() {
		return body;
	}

	public void setAttributes(List<MUMSAttribute> attributes) {
		this.attributes = attributes;
		if (attributes != null) {
			for (MUMSAttribute attribute : attributes) {
				// Entries are added to the existing map rather than replacing it; a duplicate name
				// keeps the later value.
				notificationAttributes.put(attribute.getName(), attribute.getValue());
			}
		}
	}

	public List<MUMSAttribute> getAttributes() {
		return attributes;
	}

	public void setElements(List<EmbeddedJsonElement> elements) {
		this.elements = elements;
	}

	List<EmbeddedJsonElement> getElements() {
		return elements;
	}

	@Override
	public ElvavoPushNotificationType getNotificationType() {
		return notificationType;
	}

	@Override
	public Map<String, String> getNotificationAttributes() {
		// Returns the map itself, so wrappers and callers that modify it change this
		// notification's lookups.
		return notificationAttributes;
	}

	@Override
	@JsonIgnore
	public void setAttribute(@Nonnull String name, @Nonnull String value) {
		// Only the lookup map changes; the serialised attributes list does not receive this value.
		notificationAttributes.put(name, value);
	}

	@JsonIgnore
	String getAttribute(@Nonnull String key, @Nullable String fallbackKey) {
		String value = notificationAttributes.get(key);
		// The fallback key is used only when the first key has no value, e.g. with "n" absent and
		// "callerName" present the latter is returned.
		return (value == null && fallbackKey != null) ? notificationAttributes.get(fallbackKey) : value;
	}

	@JsonIgnore
	boolean getBooleanAttribute(@Nonnull String key, @Nullable String fallbackKey, boolean defaultValue) {
		boolean value = defaultValue;

		String result = getAttribute(key, fallbackKey);
		if (result != null) {
			// Any text other than "true" or "false", in any case, keeps the default.
			if ("true".equalsIgnoreCase(result)) {
				value = true;
			} else if ("false".equalsIgnoreCase(result)) {
				value = false;
			}
		}
		return value;
	}

	@JsonIgnore
	int getIntAttribute(@Nonnull String key, @Nullable String fallbackKey, int defaultValue) {
		int value = defaultValue;

		String result = getAttribute(key, fallbackKey);
		try {
			// A null result also raises NumberFormatException here, so a missing attribute returns
			// the default, as does "12a"; "12" gives 12.
			value = Integer.valueOf(result);
		} catch (NumberFormatException e) {
			//Do nothing
		}

		return value;
	}

	@JsonIgnore
	double getDoubleAttribute(@Nonnull String key, @Nullable String fallbackKey, double defaultValue) {
		double value = defaultValue;
		String result = getAttribute(key, fallbackKey);
		// Needed because Double.valueOf throws NullPointerException, not NumberFormatException, on
		// null.
		if (result == null) {
			return value;
		}
		try {
			value = Double.valueOf(result);
		} catch (NumberFormatException e) {
			//Do nothing
		}
		return value;
	}

	@JsonIgnore
	long getLongAttribute(@Nonnull String key, @Nullable String fallbackKey, long defaultValue) {
		long value = defaultValue;
		String result = getAttribute(key, fallbackKey);
		try {
			value = Long.valueOf(result);
		} catch (NumberFormatException e) {
			//Do nothing
		}
		return value;
	}

	@Override
	public String genMessageBody() {
		return getBody();
	}

	@Override
	@JsonIgnore
	public @Nonnull IM800Message.MessageContentType getMessageType() {
		return IM800Message.MessageContentType.normal;
	}
}
