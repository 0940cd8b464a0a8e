package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Asks for a page of the items of a category.
 */
@JsonTypeName("GetItemsRequest")
public class GetItemsRequest extends StoreRequest {

	private static final long serialVersionUID = 1L;

	private String category;
	private int first;
	private int max;

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getFirst() {
		return first;
	}

	public void setFirst(int first) {
		this.first = first;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	@Override
	public String toString() {
		return "GetItemsRequest{" + "category=" + category + ", first=" + first + ", max=" + max + '}';
	}
}
