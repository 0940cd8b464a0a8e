package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSPreferenceAttribute;
import java.util.Collection;

/**
 * Sets or removes user preferences.
 */
@JsonTypeName("UserPreferencesRequest")
public class MUMSUserPreferencesRequest extends MUMSRequest {

	private static final long serialVersionUID = 1L;

	private Collection<MUMSPreferenceAttribute> attributes;

	public Collection<MUMSPreferenceAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(Collection<MUMSPreferenceAttribute> attributes) {
		this.attributes = attributes;
	}

	@Override
	public String toString() {
		return "MUMSUserPreferencesRequest{" + "attributes=" + attributes + '}';
	}
}
