package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Reports a user, with a reason.
 */
@JsonTypeName("ReportUserRequest")
public class MUSSReportUserRequest extends MUSSRequest {

	private static final long serialVersionUID = 1L;

	private String targetUsername;
	private String targetCarrierName;
	private String reason;

	public String getTargetUsername() {
		return targetUsername;
	}

	public void setTargetUsername(String targetUsername) {
		this.targetUsername = targetUsername;
	}

	public String getTargetCarrierName() {
		return targetCarrierName;
	}

	public void setTargetCarrierName(String targetCarrierName) {
		this.targetCarrierName = targetCarrierName;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	@Override
	public String toString() {
		return "MUSSReportUserRequest{" + "targetUsername=" + targetUsername + ", targetCarrierName=" + targetCarrierName + ", reason=" + reason + '}';
	}
}
