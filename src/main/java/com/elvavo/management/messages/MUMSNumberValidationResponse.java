/*
 * Response to a number validation, carrying a validation request id and a list of result
 * attributes.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSAttribute;

import java.util.List;

import proguard.annotation.KeepClassMemberNames;

/**
 * KeepClassMemberNames asks ProGuard to leave field and method names unchanged, which name-based
 * JSON binding of these accessors depends on.
 */
@JsonTypeName("NumberValidationResponse")
@KeepClassMemberNames
public class MUMSNumberValidationResponse extends MUMSResponse {

	private static final long serialVersionUID = -2222340457313877017L;

	private List<MUMSAttribute> attributes;
	private String validationRequestId;

	public String getValidationRequestId() {
		return validationRequestId;
	}

	public void setValidationRequestId(String validationRequestId) {
		this.validationRequestId = validationRequestId;
	}

	public List<MUMSAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<MUMSAttribute> attributes) {
		this.attributes = attributes;
	}

	@Override
	public String toString() {
		return "MUMSNumberValidationResponse{" + "validationRequestId='" + validationRequestId + '\'' + ", attributes="
				+ attributes + '}';
	}
}
