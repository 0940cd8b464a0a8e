package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.channel.packet.store.dto.ServerItem;
import java.util.List;

/**
 * A page of items.
 */
@JsonTypeName("GetItemsResponse")
public class GetItemsResponse extends StoreResponse {

	private static final long serialVersionUID = 1L;

	private List<ServerItem> items;

	public List<ServerItem> getItems() {
		return items;
	}

	public void setItems(List<ServerItem> items) {
		this.items = items;
	}

	@Override
	public String toString() {
		return "GetItemsResponse{" + "items=" + items + '}';
	}
}
