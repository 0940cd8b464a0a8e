package com.elvavo.management.messages.v2;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.MUMSRequest;

/**
 * Verifies an identity of the user.
 */
@JsonTypeName("UserVerifyRequestV2")
public class MUMSUserVerifyRequestV2 extends MUMSRequest {

	private static final long serialVersionUID = 1L;

	private String carrierIdentifier;
	private MUMSUserIdentity userIdentity;
	private String validationType;
	private String validationRequestId;
	private String validationCode;

	public String getCarrierIdentifier() {
		return carrierIdentifier;
	}

	public void setCarrierIdentifier(String carrierIdentifier) {
		this.carrierIdentifier = carrierIdentifier;
	}

	public MUMSUserIdentity getUserIdentity() {
		return userIdentity;
	}

	public void setUserIdentity(MUMSUserIdentity userIdentity) {
		this.userIdentity = userIdentity;
	}

	public String getValidationType() {
		return validationType;
	}

	public void setValidationType(String validationType) {
		this.validationType = validationType;
	}

	public String getValidationRequestId() {
		return validationRequestId;
	}

	public void setValidationRequestId(String validationRequestId) {
		this.validationRequestId = validationRequestId;
	}

	public String getValidationCode() {
		return validationCode;
	}

	public void setValidationCode(String validationCode) {
		this.validationCode = validationCode;
	}

	@Override
	public String toString() {
		return "MUMSUserVerifyRequestV2{" + "carrierIdentifier=" + carrierIdentifier + ", userIdentity=" + userIdentity + ", validationType=" + validationType + ", validationRequestId=" + validationRequestId + ", validationCode=" + validationCode + '}';
	}
}
