package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSAttribute;
import java.util.Collection;

/**
 * Sets attributes of the user's own profile.
 */
@JsonTypeName("UpdateUserProfileRequest")
public class MUMSUpdateUserProfileRequest extends MUMSRequest {

	private static final long serialVersionUID = 1L;

	private Collection<MUMSAttribute> userProfile;

	public Collection<MUMSAttribute> getUserProfile() {
		return userProfile;
	}

	public void setUserProfile(Collection<MUMSAttribute> userProfile) {
		this.userProfile = userProfile;
	}

	@Override
	public String toString() {
		return "MUMSUpdateUserProfileRequest{" + "userProfile=" + userProfile + '}';
	}
}
