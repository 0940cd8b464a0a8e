/*
 * Notification element whose raw content Jackson passes to setContent, which reduces it to a
 * single string value and records whether that value came from an "href" key.
 */
package com.elvavo.notification;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import proguard.annotation.KeepPublicClassMembers;

/**
 * JSON element of a notification. Its content is either plain text or a map
 * holding an "href" or "src" attribute.
 */
@KeepPublicClassMembers
public class EmbeddedJsonElement {

	public enum Type {
		text, image, link
	}

	private Type type;
	@JsonIgnore
	private Object content;
	private String value;
	private boolean href;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	@JsonIgnore
	public Object getContent() {
		return content;
	}

	@JsonProperty
	public void setContent(Object content) {
		this.content = content;

		if (content instanceof String) {
			value = (String) content;
		} else if (content instanceof Map) {
			Map valueMap = (Map) content;
			// When a map holds both keys, "href" wins and sets the flag; with only "src" the flag
			// stays false, and with neither the value is null. Example: {"src":"a.png"} gives
			// value "a.png" and isHref false.
			value = (String) valueMap.get("href");
			if (value == null) {
				value = (String) valueMap.get("src");
			} else {
				href = true;
			}
		}
	}

	public boolean isHref() {
		return href;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
