/*
 * Holds a carrier's settings: a carrier id, a developer key and a nested application record with
 * an identifier, key and secret. The underscore accessors give bean-style property names
 * carrier_id and developer_key. The application helpers read through the nested record.
 */
package com.elvavo.management.messages;

public class MUMSGetCarrierSettingsResponse {
	private String carrierId;
	private String developerKey;
	private GetCarrierSettingsApplication application;

	public String getCarrier_id() {
		return carrierId;
	}

	public void setCarrier_id(String carrier_id) {
		this.carrierId = carrier_id;
	}

	public String getDeveloper_key() {
		return developerKey;
	}

	public void setDeveloper_key(String developer_key) {
		this.developerKey = developer_key;
	}

	public GetCarrierSettingsApplication getApplication() {
		return application;
	}

	/**
	 * Returns an empty string instead of throwing when no application is set; the key and secret
	 * helpers below behave the same way.
	 */
	public String getApplicationIdentifier() {
		return application != null ? application.getIdentifier() : "";
	}

	public String getApplicationKey() {
		return application != null ? application.getKey() : "";
	}

	public String getApplicationSecret() {
		return application != null ? application.getSecret() : "";
	}

	public void setApplication(GetCarrierSettingsApplication application) {
		this.application = application;
	}

	/**
	 * Plain holder whose fields are public and are also exposed through getters and setters.
	 */
	public static class GetCarrierSettingsApplication {
		public String identifier;
		public String key;
		public String secret;

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getIdentifier() {
			return identifier;
		}

		public void setIdentifier(String identifier) {
			this.identifier = identifier;
		}

		public String getSecret() {
			return secret;
		}

		public void setSecret(String secret) {
			this.secret = secret;
		}
	}
}
