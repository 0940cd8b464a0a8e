/*
 * Signup request carrying phone validation details, country code and language, source IP, device
 * information, a user profile as attributes, and the validation type. The validation request id
 * and SMS code sit next to the phone number. passiveValidation and nonVerifiedMode are flags that
 * default to false.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSMobileDevice;
import com.elvavo.management.messages.enums.ValidationType;

import java.util.Collection;

/**
 * Implements MUMSSourceIP so the source IP can be set and read the same way as on login requests.
 */
@JsonTypeName("UserSignupRequest")
public class MUMSUserSignupRequest extends MUMSRequest implements MUMSSourceIP {

	private static final long serialVersionUID = -8818834804082670204L;

	private String validationRequestId;
	private String smsValidationCode;
	private String phoneNumber;
	private String sourceIP;
	private String countryCode;
	private String language;
	/**
	 * These booleans default to false, and their getters use a get prefix; bean mappers still read
	 * them as the properties passiveValidation and nonVerifiedMode.
	 */
	private boolean passiveValidation;
	private MUMSMobileDevice deviceInformation;
	private boolean nonVerifiedMode;
	private Collection<MUMSAttribute> userProfile;
	/**
	 * This and the other reference fields stay null when the message omits them.
	 */
	private ValidationType validationType;
	
	public Collection<MUMSAttribute> getUserProfile() {
		return userProfile;
	}

	public void setUserProfile(Collection<MUMSAttribute> userProfile) {
		this.userProfile = userProfile;
	}

	public boolean getNonVerifiedMode() {
		return nonVerifiedMode;
	}

	public void setNonVerifiedMode(boolean nonVerifiedMode) {
		this.nonVerifiedMode = nonVerifiedMode;
	}

	public String getValidationRequestId() {
		return validationRequestId;
	}

	public void setValidationRequestId(String validationRequestId) {
		this.validationRequestId = validationRequestId;
	}

	public String getSmsValidationCode() {
		return smsValidationCode;
	}

	public void setSmsValidationCode(String smsValidationCode) {
		this.smsValidationCode = smsValidationCode;
	}

	public MUMSMobileDevice getDeviceInformation() {
		return deviceInformation;
	}

	public void setDeviceInformation(MUMSMobileDevice deviceInformation) {
		this.deviceInformation = deviceInformation;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
	@Override
	public String getSourceIP() {
		return sourceIP;
	}

	@Override
	public void setSourceIP(String sourceIP) {
		this.sourceIP = sourceIP;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public boolean getPassiveValidation() {
		return passiveValidation;
	}

	public void setPassiveValidation(boolean passiveValidation) {
		this.passiveValidation = passiveValidation;
	}
	
	public ValidationType getValidationType() {
		return validationType;
	}

	public void setValidationType(ValidationType validationType) {
		this.validationType = validationType;
	}

	/**
	 * Lists every field in declaration order, including the validation code and the phone number.
	 */
	@Override
	public String toString() {
		return "MUMSUserSignupRequest{" +
				"validationRequestId='" + validationRequestId + '\'' +
				", smsValidationCode='" + smsValidationCode + '\'' +
				", phoneNumber='" + phoneNumber + '\'' +
				", sourceIP='" + sourceIP + '\'' +
				", countryCode='" + countryCode + '\'' +
				", language='" + language + '\'' +
				", passiveValidation=" + passiveValidation +
				", deviceInformation=" + deviceInformation +
				", nonVerifiedMode=" + nonVerifiedMode +
				", userProfile=" + userProfile +
				", validationType=" + validationType +
				'}';
	}
}
