/*
 * Builds the SET IQ that creates a group: a "create" element in the urn:elvavo:group namespace
 * holding an optional Nick followed by the ChatGroup description.
 */
package com.elvavo.chat.packet;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.packet.element.ChatGroup;
import com.elvavo.chat.packet.element.Nick;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * GroupCreateRequest represents a IQ packet for creating new group
 *
 */
public class GroupCreateRequest extends ElvavoIQ {
	private Nick nickName;
	private ChatGroup group;

	public GroupCreateRequest(@Nonnull ChatGroup group) {
		this.setType(Type.SET);
		this.group = group;
	}

	public void setNickName(Nick nickName) {
		this.nickName = nickName;
	}

	@Override
	public String getChildElementXML() {
		// These literals match ElvavoChatIQType.GROUP_CREATE, so a change to one must be mirrored
		// in the other.
		XmlStringBuilder xmlBuilder = new XmlStringBuilder()
				.halfOpenElement("create")
				.xmlnsAttribute("urn:elvavo:group")
				.rightAngelBracket();
		if(nickName != null) {
			xmlBuilder.append(nickName.toXML());
		}
		xmlBuilder.append(group.toXML());
		xmlBuilder.closeElement("create");
		return xmlBuilder.toString();
	}

}
