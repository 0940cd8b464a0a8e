package com.elvavo.management.messages.dto;

import java.io.Serializable;
import com.elvavo.management.messages.enums.AttributeAction;
import proguard.annotation.KeepPublicClassMembers;

/**
 * A user preference and what to do with it.
 */
@KeepPublicClassMembers
public class MUMSPreferenceAttribute implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String value;
	private AttributeAction action;

	public MUMSPreferenceAttribute() {
	}

	public MUMSPreferenceAttribute(String name, String value, AttributeAction action) {
		this.name = name;
		this.value = value;
		this.action = action;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public AttributeAction getAction() {
		return action;
	}

	public void setAction(AttributeAction action) {
		this.action = action;
	}

	@Override
	public String toString() {
		return "MUMSPreferenceAttribute{" + "name=" + name + ", value=" + value + ", action=" + action + '}';
	}
}
