/*
 * Wraps a GroupProperties element in a SET IQ whose child XML is whatever that element serializes
 * to, so the element decides its own name and namespace.
 */
package com.elvavo.chat.packet;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.packet.element.GroupProperties;

import javax.annotation.Nonnull;

public class GroupChangePropertiesRequest extends ElvavoIQ {

	private GroupProperties properties;
	
	public GroupChangePropertiesRequest(@Nonnull GroupProperties properties) {
		this.setType(Type.SET);
		this.properties = properties;
	}
	
	@Override
	public String getChildElementXML() {
		return properties.toXML().toString();
	}
}
