/*
 * Carries the outcome of a user signup: a signup result, the account identifiers and credentials
 * issued, capability data with its signature and expiry, provisional application settings, credit
 * details, profile and preference attributes, and linked social and additional identities. Each
 * field has a plain getter and setter with no validation or derived state, so callers may fill it
 * in any order. The @JsonTypeName value "UserSignupResponse" is the name Jackson uses for this
 * class when it is written or read polymorphically through its base type. Collections and nested
 * objects are stored and returned by reference, not copied.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSAdditionalIdentity;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSCreditInformation;
import com.elvavo.management.messages.dto.MUMSSocialIdentity;
import com.elvavo.management.messages.enums.SignupLogicResult;

import java.util.Collection;

/**
 * Represents a user signup response message.
 */
@JsonTypeName("UserSignupResponse")
public class MUMSUserSignupResponse extends MUMSResponse {

	private static final long serialVersionUID = 6594160576568981016L;

	/**
	 * Null until set; an empty collection and a missing one are different states to a reader of
	 * this message.
	 */
	private Collection<MUMSAdditionalIdentity> additionalIdentities;
	/**
	 * Two getter/setter pairs share this one field: getCapabilities/setCapabilities and the
	 * misspelled getCapabilites/setCapabilites. A write through either pair is seen by both, and
	 * Jackson's default getter detection can emit the value under both property names.
	 */
	private String capabilities;
	private String capsig;
	private String carrierName;
	private MUMSCreditInformation creditInfo;
	private String deviceSecret;
	private String e164PhoneNumber;
	/**
	 * Primitive, so it reads 0 rather than null when never set, and toString prints it unquoted.
	 */
	private long expires;
	private String elvavoId;
	private String password;
	private MUMSApplicationProvisionalInformation provisionalInformation;
	private Collection<MUMSAttribute> preferences;
	/**
	 * Null until set, and toString then prints "signupResult=null".
	 */
	private SignupLogicResult signupResult;
	private String ssoToken;
	private Collection<MUMSSocialIdentity> socialIdentities;
	private Collection<MUMSAttribute> userProfile;
	private String username;
	/**
	 * Primitive, so it defaults to false when the field is absent from the payload or never set.
	 */
	private boolean verified;


	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public Collection<MUMSAttribute> getUserProfile() {
		return userProfile;
	}

	public void setUserProfile(Collection<MUMSAttribute> userProfile) {
		this.userProfile = userProfile;
	}

	public Collection<MUMSSocialIdentity> getSocialIdentities() {
		return socialIdentities;
	}

	public void setSocialIdentities(Collection<MUMSSocialIdentity> socialIdentities) {
		this.socialIdentities = socialIdentities;
	}

	public Collection<MUMSAdditionalIdentity> getAdditionalIdentities() {
		return additionalIdentities;
	}

	public String getElvavoId() {
		return elvavoId;
	}

	public void setElvavoId(String elvavoId) {
		this.elvavoId = elvavoId;
	}

	public String getUsername() {
		return username;
	}

	public String getCarrierName() {
		return carrierName;
	}

	public void setCarrierName(String carrierName) {
		this.carrierName = carrierName;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getCapabilities() {
		return capabilities;
	}

	public void setCapabilities(String capabilities) {
		this.capabilities = capabilities;
	}
	
	// Misspelled alias of getCapabilities()
	public String getCapabilites() {
    	return capabilities;
    }

	/**
	 * Writes the same field as setCapabilities, so whichever runs last wins, for example when a
	 * JSON payload carries both spellings.
	 */
	public void setCapabilites(String capabilites) {
    	this.capabilities = capabilites;
    }

	public String getCapsig() {
    	return capsig;
    }

	public void setCapsig(String capsig) {
    	this.capsig = capsig;
    }

	public long getExpires() {
    	return expires;
    }

	public void setExpires(long expires) {
    	this.expires = expires;
    }

	public void setAdditionalIdentities(Collection<MUMSAdditionalIdentity> additionalIdentities) {
        this.additionalIdentities = additionalIdentities;
    }

	public SignupLogicResult getSignupResult() {
    	return signupResult;
    }

	public void setSignupResult(SignupLogicResult signupResult) {
    	this.signupResult = signupResult;
    }

	public String getPassword() {
        return password;
    }

	public void setPassword(String password) {
        this.password = password;
    }

	public String getE164PhoneNumber() {
		return e164PhoneNumber;
	}

	public void setE164PhoneNumber(String e164PhoneNumber) {
		this.e164PhoneNumber = e164PhoneNumber;
	}

	public MUMSApplicationProvisionalInformation getProvisionalInformation() {
		return provisionalInformation;
	}

	public void setProvisionalInformation(MUMSApplicationProvisionalInformation provisionalInformation) {
		this.provisionalInformation = provisionalInformation;
	}

	public Collection<MUMSAttribute> getPreferences() {
		return preferences;
	}

	public void setPreferences(Collection<MUMSAttribute> preferences) {
		this.preferences = preferences;
	}

	public String getDeviceSecret() {
		return deviceSecret;
	}

	public void setDeviceSecret(String deviceSecret) {
		this.deviceSecret = deviceSecret;
	}

	public String getSsoToken() {
    	return ssoToken;
    }

	public void setSsoToken(String ssoToken) {
    	this.ssoToken = ssoToken;
    }

	public MUMSCreditInformation getCreditInfo() {
    	return creditInfo;
    }

	public void setCreditInfo(MUMSCreditInformation creditInfo) {
    	this.creditInfo = creditInfo;
    }

	/**
	 * Lists the 18 fields declared here, in an order that differs from their declaration order.
	 * String values are wrapped in single quotes, nested objects and collections use their own
	 * toString, and fields of the base class are not included.
	 */
	@Override
	public String toString() {
		return "MUMSUserSignupResponse{" +
			"socialIdentities=" + socialIdentities +
			", additionalIdentities=" + additionalIdentities +
			", signupResult=" + signupResult +
			", username='" + username + '\'' +
			", carrierName='" + carrierName + '\'' +
			", elvavoId='" + elvavoId + '\'' +
			", password='" + password + '\'' +
			", e164PhoneNumber='" + e164PhoneNumber + '\'' +
			", deviceSecret='" + deviceSecret + '\'' +
			", provisionalInformation=" + provisionalInformation +
			", preferences=" + preferences +
			", ssoToken='" + ssoToken + '\'' +
			", creditInfo=" + creditInfo +
			", capabilities='" + capabilities + '\'' +
			", capsig='" + capsig + '\'' +
			", expires=" + expires +
			", userProfile=" + userProfile +
			", verified=" + verified +
			'}';
	}
}
