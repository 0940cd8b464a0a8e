package com.elvavo.chat.packet;

import com.elvavo.channel.packet.ElvavoIQ;

import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * LeaveAllGroupsRequest is the iq packet to signal that a user leave all groups he is currently in
 *
 */
public class LeaveAllGroupsRequest extends ElvavoIQ {
	
	/**
	 * Always a SET. The "leave-all" element carries no group ids or attributes.
	 */
	public LeaveAllGroupsRequest() {
		this.setType(Type.SET);

	}
	
	@Override
	public String getChildElementXML() {
		return new XmlStringBuilder()
		.halfOpenElement("leave-all")
		.xmlnsAttribute("urn:elvavo:group")
		.closeEmptyElement()
		.toString();
	}
    
}
