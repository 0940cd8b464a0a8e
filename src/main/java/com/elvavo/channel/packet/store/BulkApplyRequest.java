package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import java.util.Set;

/**
 * ApplyRequest for several transactions at once.
 */
@JsonTypeName("BulkApplyRequest")
public class BulkApplyRequest extends StoreRequest {

	private static final long serialVersionUID = 1L;

	private Set<String> transactionIds;

	public Set<String> getTransactionIds() {
		return transactionIds;
	}

	public void setTransactionIds(Set<String> transactionIds) {
		this.transactionIds = transactionIds;
	}

	@Override
	public String toString() {
		return "BulkApplyRequest{" + "transactionIds=" + transactionIds + '}';
	}
}
