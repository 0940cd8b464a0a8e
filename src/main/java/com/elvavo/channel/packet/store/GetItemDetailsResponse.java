package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.channel.packet.store.dto.ServerItem;

/**
 * One item.
 */
@JsonTypeName("GetItemDetailsResponse")
public class GetItemDetailsResponse extends StoreResponse {

	private static final long serialVersionUID = 1L;

	private ServerItem item;

	public ServerItem getItem() {
		return item;
	}

	public void setItem(ServerItem item) {
		this.item = item;
	}

	@Override
	public String toString() {
		return "GetItemDetailsResponse{" + "item=" + item + '}';
	}
}
