/*
 * Base type of the MUSS requests, carrying the fields every request shares: request id, username,
 * carrier name and device identifier. Jackson writes each concrete request with an "@type" name
 * property and, when reading, uses the five names listed here to pick the subclass. Two transient
 * fields, genericOrigins and genericRequestId, are kept in memory but skipped by Java
 * serialization, while toString still shows them.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * Base class of the MUSS requests.
 */
@JsonSubTypes(
        {
                // Each name must match the "@type" value a sender writes. A request whose type
                // name is not in this list cannot be read as an MUSSRequest, so adding a request
                // class also means adding an entry here.
                @JsonSubTypes.Type(name = "FindSingleUserRequest", value = MUSSFindSingleUserRequest.class),
                @JsonSubTypes.Type(name = "FindUsersByLocationRequest", value = MUSSFindUsersByLocationRequest.class),
                @JsonSubTypes.Type(name = "GetRecommendationsRequest", value = MUSSGetRecommendationsRequest.class),
                @JsonSubTypes.Type(name = "RemoveRecommendationRequest", value = MUSSRemoveRecommendationRequest.class),
                @JsonSubTypes.Type(name = "ReportUserRequest",
                        value = MUSSReportUserRequest.class)
        }
)
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.NAME, property = "@type")
public abstract class MUSSRequest implements Serializable {

	// Fixed version for Java serialization; changing it makes requests written under the old value
	// unreadable.
	private static final long serialVersionUID = -56421586550748684L;

	// Transient: after Java deserialization genericOrigins is false and genericRequestId is null
	// until they are set again.
	private transient boolean genericOrigins;
	private transient String genericRequestId;

	// carrierName, requestId and username are protected so subclasses can read them directly;
	// deviceIdentifier is reachable only through its accessors.
	protected String carrierName;
	private String deviceIdentifier;
	protected String requestId;
    protected String username;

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

	public String getDeviceIdentifier() {
		return deviceIdentifier;
	}

	public void setDeviceIdentifier(String deviceIdentifier) {
		this.deviceIdentifier = deviceIdentifier;
	}

	public boolean isGenericOrigins() {
		return genericOrigins;
	}

	public void setGenericOrigins(boolean genericOrigins) {
		this.genericOrigins = genericOrigins;
	}

	public String getGenericRequestId() {
		return genericRequestId;
	}

	public void setGenericRequestId(String genericRequestId) {
		this.genericRequestId = genericRequestId;
	}

	// Uses the label "MUSSRequest" for every subclass that does not override it, and includes both
	// transient fields.
	@Override
	public String toString() {
		return "MUSSRequest{" +
				"requestId='" + requestId + '\'' +
				", username='" + username + '\'' +
				", carrierName='" + carrierName + '\'' +
				", deviceIdentifier='" + deviceIdentifier + '\'' +
				", genericOrigins=" + genericOrigins +
				", genericRequestId='" + genericRequestId + '\'' +
				'}';
	}
}
