package com.elvavo.management.messages.dto;

import java.io.Serializable;
import java.util.Collection;
import proguard.annotation.KeepPublicClassMembers;

/**
 * A user the server recommends, and why.
 */
@KeepPublicClassMembers
public class UserRecommendation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String username;
	private String carrierName;
	private Collection<MUMSAttribute> attributes;
	private Reason reason;
	private String additionalInformation;
	private boolean promoted;
	private boolean verified;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getCarrierName() {
		return carrierName;
	}

	public void setCarrierName(String carrierName) {
		this.carrierName = carrierName;
	}

	public Collection<MUMSAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(Collection<MUMSAttribute> attributes) {
		this.attributes = attributes;
	}

	public Reason getReason() {
		return reason;
	}

	public void setReason(Reason reason) {
		this.reason = reason;
	}

	public String getAdditionalInformation() {
		return additionalInformation;
	}

	public void setAdditionalInformation(String additionalInformation) {
		this.additionalInformation = additionalInformation;
	}

	public boolean isPromoted() {
		return promoted;
	}

	public void setPromoted(boolean promoted) {
		this.promoted = promoted;
	}

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	/**
	 * Why a user is recommended; stored by its name.
	 */
	public enum Reason {
		ADDRESS_BOOK,
		MUTUAL_FRIEND,
		NEARBY,
		PROMOTION
	}

	@Override
	public String toString() {
		return "UserRecommendation{" + "username=" + username + ", carrierName=" + carrierName + ", attributes=" + attributes + ", reason=" + reason + ", additionalInformation=" + additionalInformation + ", promoted=" + promoted + ", verified=" + verified + '}';
	}
}
