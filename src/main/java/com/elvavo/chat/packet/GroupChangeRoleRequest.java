package com.elvavo.chat.packet;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.packet.element.GroupChangeRoles;

import javax.annotation.Nonnull;

/**
 * GroupChangeRoleRequest is the iq packet necessary to change the role of a user 
 * 
 */
public class GroupChangeRoleRequest extends ElvavoIQ {
	
	/**
	 * The whole child element comes from GroupChangeRoles, so its XML decides the namespace.
	 */
	private GroupChangeRoles changeRoles;
	
	/**
	 * Always sent as a SET.
	 */
	public GroupChangeRoleRequest(@Nonnull GroupChangeRoles changeRoles) {
		this.setType(Type.SET);
		this.changeRoles = changeRoles;
	}
	
	@Override
	public String getChildElementXML() {
		return changeRoles.toXML().toString();
	}
}
