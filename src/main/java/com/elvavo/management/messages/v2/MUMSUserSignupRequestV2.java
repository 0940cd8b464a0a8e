package com.elvavo.management.messages.v2;

import java.io.Serializable;
import com.elvavo.management.messages.dto.MUMSMobileDevice;
import proguard.annotation.KeepPublicClassMembers;

/**
 * Body of POST /v2/users.
 */
@KeepPublicClassMembers
public class MUMSUserSignupRequestV2 implements Serializable {

	private static final long serialVersionUID = 1L;

	private String applicationKey;
	private String carrierIdentifier;
	private MUMSMobileDevice mobileDevice;
	private boolean nonVerifiedMode;
	private MUMSUserIdentity userIdentity;
	private String validationType;
	private String validationRequestId;
	private String validationCode;

	public String getApplicationKey() {
		return applicationKey;
	}

	public void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
	}

	public String getCarrierIdentifier() {
		return carrierIdentifier;
	}

	public void setCarrierIdentifier(String carrierIdentifier) {
		this.carrierIdentifier = carrierIdentifier;
	}

	public MUMSMobileDevice getMobileDevice() {
		return mobileDevice;
	}

	public void setMobileDevice(MUMSMobileDevice mobileDevice) {
		this.mobileDevice = mobileDevice;
	}

	public boolean isNonVerifiedMode() {
		return nonVerifiedMode;
	}

	public void setNonVerifiedMode(boolean nonVerifiedMode) {
		this.nonVerifiedMode = nonVerifiedMode;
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
		return "MUMSUserSignupRequestV2{" + "applicationKey=" + applicationKey + ", carrierIdentifier=" + carrierIdentifier + ", mobileDevice=" + mobileDevice + ", nonVerifiedMode=" + nonVerifiedMode + ", userIdentity=" + userIdentity + ", validationType=" + validationType + ", validationRequestId=" + validationRequestId + ", validationCode=" + validationCode + '}';
	}
}
