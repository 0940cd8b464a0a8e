package com.elvavo.chat.packet;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.packet.element.GroupLeave;

import javax.annotation.Nonnull;

/**
 * LeaveGroupRequest is the iq packet to signal that a particular user want to leave group
 *
 */
public class LeaveGroupRequest extends ElvavoIQ {
	/**
	 * Always sent as a SET. The child XML comes entirely from GroupLeave.
	 */
	private GroupLeave groupLeave;
	
	public LeaveGroupRequest(@Nonnull GroupLeave groupLeave) {
		this.setType(Type.SET);
		this.groupLeave = groupLeave;
	}
	
	@Override
	public String getChildElementXML() {
		return groupLeave.toXML().toString();
	}
}
