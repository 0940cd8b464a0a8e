package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Validates a QR code shown by another device of the user.
 */
@JsonTypeName("QrCodeValidationRequest")
public class MUMSQrCodeValidationRequest extends MUMSRequest {

	private static final long serialVersionUID = 1L;

	private String phoneNumber;
	private String country;
	private String validationCode;

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getValidationCode() {
		return validationCode;
	}

	public void setValidationCode(String validationCode) {
		this.validationCode = validationCode;
	}

	@Override
	public String toString() {
		return "MUMSQrCodeValidationRequest{" + "phoneNumber=" + phoneNumber + ", country=" + country + ", validationCode=" + validationCode + '}';
	}
}
