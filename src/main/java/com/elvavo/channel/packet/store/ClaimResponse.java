package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.channel.packet.store.dto.ServerApplying;

/**
 * Reply to a ClaimRequest: the item now owned.
 */
@JsonTypeName("ClaimResponse")
public class ClaimResponse extends StoreResponse implements ToServerApplyingInterface {

	private static final long serialVersionUID = 1L;

	private ServerApplying applying;

	public ServerApplying getApplying() {
		return applying;
	}

	public void setApplying(ServerApplying applying) {
		this.applying = applying;
	}

	@Override
	public String toString() {
		return "ClaimResponse{" + "applying=" + applying + '}';
	}
}
