package com.elvavo.channel.packet.store.dto;

import java.io.Serializable;
import java.util.Map;
import proguard.annotation.KeepPublicClassMembers;

/**
 * A store category; display is its sort position.
 */
@KeepPublicClassMembers
public class ServerCategory implements Serializable {

	private static final long serialVersionUID = 1L;

	private String identifier;
	private int display;
	private Map<String,String> name;
	private String icon;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public int getDisplay() {
		return display;
	}

	public void setDisplay(int display) {
		this.display = display;
	}

	public Map<String,String> getName() {
		return name;
	}

	public void setName(Map<String,String> name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	@Override
	public String toString() {
		return "ServerCategory{" + "identifier=" + identifier + ", display=" + display + ", name=" + name + ", icon=" + icon + '}';
	}
}
