package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.elvavo.management.messages.rate.MUMSGetRatesRequest;
import com.elvavo.management.messages.social.MUMSSocialDeactivationRequest;
import com.elvavo.management.messages.social.MUMSUpdateSocialAuthorizationTokenRequest;
import com.elvavo.management.messages.v2.MUMSUserAddIdentityRequestV2;
import com.elvavo.management.messages.v2.MUMSUserRemoveIdentityRequestV2;
import com.elvavo.management.messages.v2.MUMSUserVerifyRequestV2;

import java.io.Serializable;

/**
 * Base class of the management (MUMS) requests. The "@type" property on the wire is the
 * subclass's JsonTypeName.
 */
@JsonSubTypes({
		@JsonSubTypes.Type(value = MUMSUserLoginRequest.class, name = "UserLoginRequest"),
		@JsonSubTypes.Type(value = MUMSUserSignupRequest.class, name = "UserSignupRequest"),
		@JsonSubTypes.Type(value = MUMSSyncAddressBookRequest.class, name = "SyncAddressBookRequest"),
		@JsonSubTypes.Type(value = MUMSUpdatePushTokenRequest.class, name = "UpdatePushTokenRequest"),
		@JsonSubTypes.Type(value = MUMSDeactivateDeviceRequest.class, name = "DeactivateDeviceRequest"),
		@JsonSubTypes.Type(value = MUMSDeactivateAllDevicesRequest.class, name = "DeactivateAllDevices"),
		@JsonSubTypes.Type(value = MUMSActiveDeviceListRequest.class, name = "ActiveDeviceListRequest"),
		@JsonSubTypes.Type(value = MUMSGetUserProfileRequest.class, name = "GetUserProfileRequest"),
		@JsonSubTypes.Type(value = MUMSUpdateUserProfileRequest.class, name = "UpdateUserProfileRequest"),
		@JsonSubTypes.Type(value = MUMSGetUserPreferencesRequest.class, name = "GetUserPreferencesRequest"),
		@JsonSubTypes.Type(value = MUMSUserPreferencesRequest.class, name = "UserPreferencesRequest"),
		@JsonSubTypes.Type(value = MUMSQrCodeValidationRequest.class, name = "QrCodeValidationRequest"),
		@JsonSubTypes.Type(value = MUMSUserDeactivationRequest.class, name = "UserDeactivationRequest"),
		@JsonSubTypes.Type(value = MUMSGetRatesRequest.class, name = "GetRatesRequest"),
		@JsonSubTypes.Type(value = MUMSSocialDeactivationRequest.class, name = "SocialDeactivationRequest"),
		@JsonSubTypes.Type(value = MUMSUpdateSocialAuthorizationTokenRequest.class, name = "UpdateSocialAuthorizationTokenRequest"),
		@JsonSubTypes.Type(value = MUMSUserAddIdentityRequestV2.class, name = "UserAddIdentityRequestV2"),
		@JsonSubTypes.Type(value = MUMSUserVerifyRequestV2.class, name = "UserVerifyRequestV2"),
		@JsonSubTypes.Type(value = MUMSUserRemoveIdentityRequestV2.class, name = "UserRemoveIdentityRequestV2")
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
public abstract class MUMSRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String requestId;
	protected String username;
	protected String carrierName;
	protected String deviceId;
	protected String applicationKey;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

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

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getApplicationKey() {
		return applicationKey;
	}

	public void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
	}
}
