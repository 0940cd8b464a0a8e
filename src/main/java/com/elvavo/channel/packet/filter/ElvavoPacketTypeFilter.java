package com.elvavo.channel.packet.filter;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.chat.message.ElvavoMessage;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/**
 * Filters for packets of a particular type.
 */
public final class ElvavoPacketTypeFilter implements PacketFilter {

	private Class<?> type;

	/**
	 * Constructor.
	 * 
	 * @param type
	 *            The class type of the packet to match when filtering
	 */
	public ElvavoPacketTypeFilter(Class<?> type) {
		this.type = type;
	}

	@Override
	public boolean accept(Packet packet) {
		// A null type accepts every packet.
		if (type != null) {
			// Direct class match first
			boolean matched = type.isInstance(packet);
			if (!matched) {
				// Accept plain Smack packets of the matching kind for Elvavo packet types
				if (ElvavoPresence.class.isAssignableFrom(type) && packet instanceof Presence) {
					matched = true;
				}
				else if (ElvavoMessage.class.isAssignableFrom(type) && packet instanceof Message) {
					matched = true;
				}
				else if (ElvavoIQ.class.isAssignableFrom(type) && packet instanceof IQ) {
					matched = true;
				} 
			}

			return matched;
		} 
		return true;
	}

	public Class<?> getType() {
		return type;
	}
}
