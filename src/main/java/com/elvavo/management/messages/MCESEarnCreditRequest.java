package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.EarnCreditReason;

/**
 * Asks for credit for a reason.
 */
@JsonTypeName("EarnCreditRequest")
public class MCESEarnCreditRequest extends MCESRequest {

	private static final long serialVersionUID = 1L;

	private EarnCreditReason earnReason;

	public EarnCreditReason getEarnReason() {
		return earnReason;
	}

	public void setEarnReason(EarnCreditReason earnReason) {
		this.earnReason = earnReason;
	}

	@Override
	public String toString() {
		return "MCESEarnCreditRequest{" + "earnReason=" + earnReason + '}';
	}
}
