package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.channel.packet.store.dto.ServerApplying;
import java.util.Set;

/**
 * Reply to a BulkApplyRequest: one applying (with its download url) per transaction.
 */
@JsonTypeName("BulkApplyResponse")
public class BulkApplyResponse extends StoreResponse {

	private static final long serialVersionUID = 1L;

	private Set<ServerApplying> applyings;

	public Set<ServerApplying> getApplyings() {
		return applyings;
	}

	public void setApplyings(Set<ServerApplying> applyings) {
		this.applyings = applyings;
	}

	@Override
	public String toString() {
		return "BulkApplyResponse{" + "applyings=" + applyings + '}';
	}
}
