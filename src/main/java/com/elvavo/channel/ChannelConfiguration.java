/*
 * Holds the settings for an XMPP channel: a fallback list of servers with a cursor, the parts of
 * the user identity, verification values and timeouts. getCurrentServer, advanceServer and
 * resetServer move one shared index over the server list. getUser joins name, carrier and resource
 * into an ElvavoJid. computeVerifySignature fills in missing verification values, keeps a
 * capabilities signature in verifyCapsig, and signs each call with a fresh nonce. The packet reply
 * timeout is not stored here: it is read and written through SmackConfiguration's global default,
 * so it applies to every Smack connection in the process.
 */
package com.elvavo.channel;

import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.utils.ElvavoDeveloperTool;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.SmackConfiguration;
import org.json.JSONObject;

public class ChannelConfiguration {
	private static final String logTag = ChannelConfiguration.class.getSimpleName();
	/**
	 * Passed to Smack's packet reply timeout, which counts milliseconds, so this is 60 seconds.
	 */
	private static final int defaultTimeout = 60000;
	private static final String DEFAULT_VERIFY_CAPABILITIES = "SGINUP_V15";
	private static final int MAIN_SERVER_INDEX = 0;
	
	/**
	 * May be null or empty; getCurrentServer returns null in both cases.
	 */
	private List<XMPPServerInfo> servers;
	private int serverIndex;
	private String applicationKey;
	private String userName;
	private String userPassword;
	private String userToken;
	private String carrier;
	private String resource;
	private String verifyCapabilities;
	private String verifyExpires;
	private String verifyCapsig;
	private String verifyNonce;
	private String deviceSecret;
	private String caCert;
	private long activityTimeout;
	private int connectionTimeout;
	
	private boolean ssoEnabled;
	private boolean slimEnabled;

	public ChannelConfiguration() {
		// This writes the global Smack default, so each new configuration resets it to 60000 for
		// all connections.
		setTimeout(defaultTimeout);
		setActivityTimeout(60L * 4);
		setConnectionTimeout(10000);
		setVerifyCapabilities(DEFAULT_VERIFY_CAPABILITIES);
		setSsoEnabled(true);
		// No user token is set by default; it must be supplied before connecting.
		userToken = null;
	}

	/**
	 * Get the current Server
	 */
	synchronized @Nullable XMPPServerInfo getCurrentServer(){
        // An index past the end wraps to zero and is stored. For example, with index 2 and a list
        // that now holds two servers, it returns element 0 and sets the index to 0.
        return (servers == null || servers.isEmpty()) ? null : servers.get(serverIndex >= servers.size() ? (serverIndex = 0) : serverIndex);
    }

	/**
	 * Move the index to the next Server
	 *
	 */
	boolean advanceServer() {
        // With a null list the index is left unchanged and the result is false. With two servers,
        // index 0 goes to 1 and returns false; index 1 goes to 2, wraps to 0 and returns true,
        // which signals that the list was exhausted.
        if (servers != null && ++serverIndex >= servers.size()) {
            serverIndex = 0;
            Log.w(logTag, "next IM Server - Retry again with main server.");
            return true;
        }
        return false;
    }

	int getServerIndex() {
		return serverIndex;
	}

	/**
	 * Set the current fallback server to MAIN_SERVER_INDEX which is the first on the list of servers
	 */
	void resetServer() {
		Log.d(logTag,"resetServer(): currentServer set to MAIN_SERVER_INDEX");
		serverIndex = MAIN_SERVER_INDEX;
	}

	/**
	 * Set the fallback list
	 * @param addresses List of XMPPServerInfo
	 */
	public void setServerInfo(List<XMPPServerInfo> addresses) {
		// The caller's list is kept as given, and the cursor restarts at the main server.
		servers = addresses;
		serverIndex = 0;
	}

	public ElvavoJid getUser() {
        // All three parts are required; if any one is missing, the caller gets null.
        if (getUserName() == null || getCarrier() == null || getResource() == null) {
            Log.w(logTag, "NOT VALID USER! username:" + getUserName() + " carrier:" + getCarrier() + " resource:" + getResource());
            return null;
        }
        return new ElvavoJid(getUserName(), getCarrier(), getResource());
    }

	boolean isSsoEnabled() {
		return ssoEnabled;
	}

	/**
	 * Private, and only the constructor calls it, so SSO stays enabled.
	 */
	private void setSsoEnabled(boolean ssoEnabled) {
		this.ssoEnabled = ssoEnabled;
	}

	public String getApplicationKey() {
		return applicationKey;
	}

	public void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
	}

	public long getTimeout() {
		// Reads the global Smack value, not a field of this object.
		return SmackConfiguration.getDefaultPacketReplyTimeout();
	}

	public void setTimeout(int timeout) {
		SmackConfiguration.setDefaultPacketReplyTimeout(timeout);
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Set the user name of XMPP Configuration.
	 * Username should not be null when call this API
	 */
	public void setUserName(@Nonnull String xmppUserName) {
		//user Name should not be null for now.
		userName = xmppUserName;
	}

	String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String password) {
		userPassword = password;
	}

	public String getUserToken() {
		return userToken;
	}

	public void setUserToken(@Nonnull String token) {
		userToken = token;
	}

	public String getCarrier() {
		return carrier;
	}

	public void setCarrier(String xmppCarrier) {
		carrier = xmppCarrier;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String xmppResource) {
		resource = xmppResource;
	}

	String getVerifyCapabilities() {
		return verifyCapabilities;
	}

	public void setVerifyCapabilities(String verifyCapabilities) {
		this.verifyCapabilities = verifyCapabilities;
	}

	String getVerifyExpires() {
		return verifyExpires;
	}

	public void setVerifyExpires(String verifyExpires) {
		this.verifyExpires = verifyExpires;
	}

	String getVerifyCapsig() {
		return verifyCapsig;
	}

	public void setVerifyCapsig(String verifyCapsig) {
		this.verifyCapsig = verifyCapsig;
	}

	String getVerifyNonce() {
		return verifyNonce;
	}

	/**
	 * Private, because the nonce is produced only inside computeVerifySignature.
	 */
	private void setVerifyNonce(String verifyNonce) {
		this.verifyNonce = verifyNonce;
	}

	private String getDeviceSecret() {
		return deviceSecret;
	}

	public void setDeviceSecret(String deviceSecret) {
		this.deviceSecret = deviceSecret;
	}

	private long getActivityTimeout() {
		return activityTimeout;
	}

	private void setActivityTimeout(long activityTimeout) {
		this.activityTimeout = activityTimeout;
	}

	int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int timeout) {
		this.connectionTimeout = timeout;
	}

	public void setSlimEnabled(boolean slimEnabled) {
		this.slimEnabled = slimEnabled;
	}

	boolean isSlimEnabled() {
		return slimEnabled;
	}

	String getCaCert() {
		return caCert;
	}

	public void setCaCert(String caCert) {
		this.caCert = caCert;
	}

	/**
	 * compute verify signature
     *
	 * @param reason the reason verification context
     *
	 * @return the signature
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 */
	String computeVerifySignature(String reason) throws InvalidKeyException, NoSuchAlgorithmException {
		// A null capabilities value falls back to the default, so the equals check below cannot
		// fail on null.
		if (this.getVerifyCapabilities() == null) {
			this.setVerifyCapabilities(DEFAULT_VERIFY_CAPABILITIES);
		}

		// With the default capabilities, expiry and capsig are renewed on every call. Otherwise
		// they are renewed only when no expiry is set. For example, at 1000000 seconds the expiry
		// becomes "1003600".
		if(TextUtils.isEmpty(this.getVerifyExpires()) || this.getVerifyCapabilities().equals(DEFAULT_VERIFY_CAPABILITIES)) {
			this.setVerifyExpires(String.valueOf(System.currentTimeMillis()/1000 + 3600)); //signature is valid for 1-hour
			this.setVerifyCapsig(null);
		}

		if(TextUtils.isEmpty(this.getDeviceSecret())) {
			// Without a device secret, the resource doubles as the signing key.
			this.setDeviceSecret(this.getResource());
		}
		if(TextUtils.isEmpty(this.getVerifyCapsig())) {
			// The capabilities signature covers only capabilities and expiry, because a null
			// capsig makes buildSignature skip the nonce and the reason.
			this.setVerifyCapsig(buildSignature(this.getVerifyCapabilities(), this.getVerifyExpires(), null, null, this.getDeviceSecret(), null));
		}
		// The nonce is the current time in milliseconds, so two calls produce different signatures
		// even with the same reason.
		this.setVerifyNonce(String.valueOf(System.currentTimeMillis()));
		return buildSignature(this.getVerifyCapabilities(), this.getVerifyExpires(), this.getVerifyCapsig(), this.getVerifyNonce(), this.getDeviceSecret(), reason);
	}

	/**
	 * Helper method that build a signature
     *
	 * @param capabilities the verification capabilities
	 * @param expire the verification expiration
	 * @param capsig the verification capabilities signature
	 * @param nonce the nonce
	 * @param deviceSecret the device secret
	 *
	 * @return the signature
     *
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 */
	private static String buildSignature(@Nonnull String capabilities, @Nonnull String expire, @Nullable String capsig,
                                         @Nullable String nonce, @Nonnull String deviceSecret, @Nullable String reason) throws NoSuchAlgorithmException, InvalidKeyException{
		// Fields are joined with no separators. For example, capabilities "A", expire "10", capsig
		// "C", nonce "5" and reason "r" give "A10C5r".
		StringBuilder rawString = new StringBuilder();
		rawString.append(capabilities);
		rawString.append(expire);

		// The nonce and the reason are signed only when a capsig is present.
		if(capsig != null) {
			rawString.append(capsig);

			if(nonce != null) {
				rawString.append(nonce);
			}

			if(reason != null) {
				rawString.append(reason);
			}
		}

		// The device secret is the key for the signature over the joined string.
		return ElvavoDeveloperTool.createSignature(rawString.toString(), deviceSecret);
	}

	String toJson() {
		// The JSON is built by hand: strings go through quote, while the boolean and the numbers
		// are written raw. The servers, caCert, the slim flag and the packet reply timeout are not
		// included.
		return "{\"isSSOEnabled\":" + isSsoEnabled()
				+ ",\"applicationKey\":" + quote(getApplicationKey())
				+ ",\"userName\":" + quote(getUserName())
				+ ",\"userPassword\":"	 + quote(getUserPassword())
				+ ",\"userToken\":" + quote(getUserToken())
				+ ",\"carrier\":" + quote(getCarrier())
				+ ",\"resource\":" + quote(getResource())
				+ ",\"verifyCapabilities\":" + quote(getVerifyCapabilities())
				+ ",\"verifyExpires\":" + quote(getVerifyExpires())
                + ",\"verifyCapsig\":" + quote(getVerifyCapsig())
				+ ",\"verifyNonce\":" + quote(getVerifyNonce())
                + ",\"deviceSecret\":" + quote(getDeviceSecret())
				+ ",\"timeout4connectionActivity\":" + getActivityTimeout()
				+ ",\"connectionTimeout\":" + getConnectionTimeout()
                + "}";
	}

	private static String quote(@Nullable String value) {
		// A null value becomes the JSON literal null; other values are escaped and wrapped in
		// quotes by JSONObject.quote.
		return value == null ? "null" : JSONObject.quote(value);
	}

	boolean isDebugMode() {
		// Follows the Log setting rather than any field of the configuration.
		return Log.isDebuggable();
	}
}
