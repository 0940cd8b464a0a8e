package com.elvavo.management.messages.dto;

import java.io.Serializable;
import proguard.annotation.KeepPublicClassMembers;

/**
 * A named attribute (profile field, provisional setting) as name and value.
 */
@KeepPublicClassMembers
public class MUMSAttribute implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String value;

	public MUMSAttribute() {
	}

	public MUMSAttribute(String name, String value) {
		this.name = name;
		this.value = value;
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

	@Override
	public String toString() {
		return "MUMSAttribute{" + "name=" + name + ", value=" + value + '}';
	}
}
