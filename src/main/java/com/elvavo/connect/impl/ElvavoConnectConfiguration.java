/*
 * Collects the client's connection settings from a Builder, then fills in the rest at construction
 * from ElvavoDatabase (stored user name, password, token, device secret and allocated IM servers),
 * from DeviceInfoHelper and from ClientPreferences. The constructor's order matters: the
 * application record needs the key, identifier and version first, the XMPP server list needs the
 * parsed default hosts, and the mobile device record needs the device id, the user language and
 * the application. refreshXmppServers re-reads the allocations from the database and rebuilds the
 * server list. The Builder's copying constructor lets a caller derive a new configuration from an
 * existing one.
 */
package com.elvavo.connect.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.elvavo.Log;
import com.elvavo.channel.XMPPServerInfo;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.management.messages.dto.MUMSApplication;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.management.messages.dto.MUMSMobileDevice;
import com.elvavo.utils.DeviceInfoHelper;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds the Builder's settings plus values read from ElvavoDatabase and the device at construction.
 * The credential, token, language and XMPP server fields can change afterwards and are read and
 * written under the instance lock.
 */
public class ElvavoConnectConfiguration {
	public static final int MESSAGE_RECEIPT_TIMEOUT = 10;
	public static final int MESSAGE_DATA_RECEIPT_TIMEOUT = 30;
	/**
	 * Builder default for aliveSecInBackground when the caller sets none.
	 */
	private static final int DEFAULT_ALIVE_SEC = 60;
	/**
	 * A default IM host given with this port gets the "xmpps" protocol in parseXmppHosts; any
	 * other numeric port gets "xmpp".
	 */
	private static final int SSL_PORT = 443;
	/**
	 * Builder defaults; the Builder's javadoc gives the IM and HTTP timeouts in milliseconds, so
	 * these are 30, 10 and 30 seconds.
	 */
	private static final int DEFAULT_IM_CONNECTION_TIMEOUT = 30000;
	private static final int DEFAULT_HTTP_CONNECTION_TIMEOUT = 10000;
	private static final int DEFAULT_HTTP_SOCKET_TIMEOUT = 30000;

	private final Context context;
	private final String applicationKey;
	private final String carrierName;
	private final String identifier;
	private final String applicationVersion;
	private final String applicationPlatform;
	private final MUMSApplication application;
	private final String developerKey;
	private final String capabilities;
	private final String expires;
	private final String capSig;
	private final boolean slimEnabled;
	private final int imConnectionTimeout;
	private final int aliveSecInBackground;
	private final String caCert;
	private final int httpConnectionTimeout;
	private final int httpSocketTimeout;
	/**
	 * Stores the caller's array reference as given, and may be null; HttpRequestManagerImpl keeps
	 * a null here as null.
	 */
	private final String[] httpSignupServers;
	/**
	 * Unmodifiable list built from the Builder's "host:port" strings; loadXmppServers appends it
	 * after the database allocations.
	 */
	private final List<XMPPServerInfo> defaultXmppServers;

	private final String deviceId;
	/**
	 * Read once from the database at construction, so a later change in the database is not seen
	 * by this instance.
	 */
	private final String deviceSecret;
	private final MUMSMobileDevice mobileDevice;

	/**
	 * The raw host strings as given to the Builder, stored by parseXmppHosts so the copying
	 * Builder can hand them to a new build.
	 */
	private String[] defaultIMHosts;
	private String userToken;
	/**
	 * Allocated servers followed by the defaults. refreshXmppServers replaces the whole list, and
	 * the list is read under the instance lock.
	 */
	private List<XMPPServerInfo> xmppServers;
	private String username;
	private String password;

	private final boolean disableNativeContactSync;
	private final boolean disableRoster;

	private final boolean enableSavingCallLog;
	private final boolean enableSavingConferenceCallLog;
	private boolean enableCountingUnreadControlMessage;

	/**
	 * User's preferred language
	 */
	private String userLanguage;

	private ElvavoConnectConfiguration(Builder builder) {
		context = builder.context;

		applicationKey = builder.applicationKey;
		carrierName = builder.applicationCarrier;
		identifier = builder.applicationIdentifier;
		applicationVersion = builder.applicationVersion;
		applicationPlatform = builder.applicationPlatform;
		// Must come after the assignments above, because createApplication reads applicationKey,
		// identifier and applicationVersion from the fields.
		application = createApplication();
		developerKey = builder.developerKey;
		capabilities = builder.capabilities;
		expires = builder.expires;
		capSig = builder.capSig;
		slimEnabled = builder.slimEnabled;
		imConnectionTimeout = builder.imConnectionTimeout;
		aliveSecInBackground = builder.aliveSecInBackground;
		caCert = builder.caCert;
		httpConnectionTimeout = builder.httpConnectionTimeout;
		httpSocketTimeout = builder.httpSocketTimeout;
		httpSignupServers = builder.httpSignupServers;
		// Must run before loadXmppServers, which appends defaultXmppServers. It also records the
		// raw hosts in defaultIMHosts as a side effect.
		defaultXmppServers = parseXmppHosts(builder.defaultIMHosts);
		xmppServers = loadXmppServers();
		// Whatever credentials and token the database holds now become the starting values. The
		// setters below can replace them later.
		username = ElvavoDatabase.User.getCurrentUserName();
		password = ElvavoDatabase.User.getCurrentUserPassword();
		setToken(ElvavoDatabase.User.getCurrentUserToken());

		// deviceId and the user language must both be set before createMobileDevice, which copies
		// them into the device record.
		DeviceInfoHelper deviceInfoHelper = new DeviceInfoHelper(getContext());
		deviceId = deviceInfoHelper.getUniqueIdentifier();
		deviceSecret = ElvavoDatabase.Connection.getDeviceSecret();
		initUserLanguage();
		mobileDevice = createMobileDevice(deviceInfoHelper);

		disableNativeContactSync = builder.disableNativeContactSync;
		disableRoster = builder.disableRoster;

		enableSavingCallLog = builder.enableSavingCallLog;
		enableSavingConferenceCallLog = builder.enableSavingConferenceCallLog;
		enableCountingUnreadControlMessage = builder.enableCountingUnreadControlMessage;
	}

	private MUMSApplication createApplication() {
		MUMSApplication application = new MUMSApplication();
		application.setApplicationKey(applicationKey);
		application.setIdentifier(identifier);

		String versionString = applicationVersion;
		int[] version = {0, 0, 0}; // Default in case version cannot be properly parsed.
		try {
			String[] values = versionString.split("[.]");
			for (int i = 0; i < values.length; i++) {
				version[i] = Integer.parseInt(values[i]);
			}

			application.setVersionMajor(version[0]);
			application.setVersionMinor(version[1]);
			application.setVersionPatch(version[2]);

		} catch (NumberFormatException | IndexOutOfBoundsException e) {
			Log.e("Invalid application version " + versionString);
		}

		return application;
	}

	/**
	 * Combines DeviceInfoHelper's readings, the default time zone's id and this object's device
	 * id, platform, application and language. The language string is copied at this point, so a
	 * later setUserLanguage does not change the record.
	 */
	private MUMSMobileDevice createMobileDevice(DeviceInfoHelper deviceInfoHelper) {
		MUMSMobileDevice mobileDevice = new MUMSMobileDevice();
		mobileDevice.setHardwareIdentifier(deviceInfoHelper.getHardwareIdentifier());
		mobileDevice.setOsIdentifier(deviceInfoHelper.getOSIdentifier());
		mobileDevice.setUniqueIdentifier(getDeviceId());
		mobileDevice.setPlatformIdentifier(getPlatformIdentifier());
		mobileDevice.setCurrentMCC(deviceInfoHelper.getMCC());
		mobileDevice.setCurrentMNC(deviceInfoHelper.getMNC());
		mobileDevice.setHomeMCC(deviceInfoHelper.getHomeMCC());
		mobileDevice.setHomeMNC(deviceInfoHelper.getHomeMNC());
		mobileDevice.setMsisdn(deviceInfoHelper.getMSISDN());
		mobileDevice.setResolution(deviceInfoHelper.getScreenResolution());
		mobileDevice.setCpuClock(DeviceInfoHelper.getCPUClock());
		mobileDevice.setRamSize(deviceInfoHelper.getRamSize());
		mobileDevice.setApplication(getApplication());
		mobileDevice.setTimezone(TimeZone.getDefault().getID());

		mobileDevice.setLanguage(getUserLanguage());
		return mobileDevice;
	}

	/**
	 * A stored preference wins. Otherwise it falls back to the default locale's lowercase language
	 * code, such as "en" for an English locale.
	 */
	private void initUserLanguage() {
		String preferredLanguage = ClientPreferences.Language.value();
		if (preferredLanguage == null) {
			// If no preferred language, use system's default
			Locale locale = Locale.getDefault();
			preferredLanguage = locale.getLanguage();
		}
		setUserLanguage(preferredLanguage);
	}

	/**
	 * Accepts only "host:port" strings with a numeric port. "h:443" becomes an xmpps entry and
	 * "h:5222" an xmpp entry. "h", "h:x" and "a:b:c" are logged and skipped. A null array gives an
	 * empty list.
	 */
	private List<XMPPServerInfo> parseXmppHosts(String[] hosts) {
		defaultIMHosts = hosts;

		List<XMPPServerInfo> result = new ArrayList<>();
		if (hosts != null) {
			for (String host : hosts) {
				String[] hostPort = host.split(":");
				if (hostPort.length == 2) {
					String hostName = hostPort[0];
					String port = hostPort[1];

					try {
						if (Integer.parseInt(port) == SSL_PORT) {
							result.add(new XMPPServerInfo(hostName, port, "xmpps"));
						} else {
							result.add(new XMPPServerInfo(hostName, port, "xmpp"));
						}
					} catch (NumberFormatException e) {
						Log.e("Invalid host: " + host);
					}
				} else {
					Log.e("Invalid host: " + host);
				}
			}
		}

		return Collections.unmodifiableList(result);
	}

	/**
	 * Lists the allocated IM servers first, in the order the database sorts them, then the
	 * defaults. When debug allocation is enabled the defaults are left out, so with no allocations
	 * the result is empty. Each call returns a new mutable list.
	 */
	private synchronized List<XMPPServerInfo> loadXmppServers() {
		// Load allocated servers from DB
		List<XMPPServerInfo> result = new ArrayList<>();
		List<MUMSInstanceAllocation> dbAllocatedResource = ElvavoDatabase.System.getSortedAllocatedResource(MUMSInstanceAllocation.Type.IM);

		if (!dbAllocatedResource.isEmpty()) {
			for (MUMSInstanceAllocation instanceAllocation : dbAllocatedResource) {
				result.add(new XMPPServerInfo(instanceAllocation.getHost(),
						instanceAllocation.getPort(),
						instanceAllocation.getProtocol()));
			}
		}

		// Append default hosts after the allocated servers
		if (!ElvavoDatabase.System.isDebugAllocationEnabled()) {
			result.addAll(defaultXmppServers);
		}
		return result;
	}

	public Context getContext() {
		return context;
	}

	private String getPlatformIdentifier() {
		return applicationPlatform;
	}

	String getDeveloperKey() {
		return developerKey;
	}

	public String getCapabilities() {
		return capabilities;
	}

	String getCapSig() {
		return capSig;
	}

	public String getExpires() {
		return expires;
	}

	public MUMSApplication getApplication() {
		return application;
	}

	public String getApplicationKey() {
		return applicationKey;
	}

	public String getCarrierName() {
		return carrierName;
	}

	public String getDeviceId() {
		return deviceId;
	}

	String getDeviceSecret() {
		return deviceSecret;
	}

	int getAliveSecInBackground() {
		return aliveSecInBackground;
	}

	public MUMSMobileDevice getMobileDevice() {
		return mobileDevice;
	}

	int getIMConnectionTimeout() {
		return imConnectionTimeout;
	}

	boolean isSlimEnabled() {
		return slimEnabled;
	}

	String getCaCert() {
		return caCert;
	}

	public int getHttpConnectionTimeout() {
		return httpConnectionTimeout;
	}

	public int getHttpSocketTimeout() {
		return httpSocketTimeout;
	}

	public String[] getHttpSignupServers() {
		return httpSignupServers;
	}

	boolean isDisableNativeContactSync() {
		return disableNativeContactSync;
	}

	boolean isDisableRoster() {
		return disableRoster;
	}

	public boolean isEnableSavingCallLog() {
		return enableSavingCallLog;
	}

	public boolean isEnableSavingConferenceCallLog() {
		return enableSavingConferenceCallLog;
	}

	public boolean isEnableCountingUnreadControlMessage() {
		return enableCountingUnreadControlMessage;
	}


	synchronized void setUsername(String username) {
		this.username = username;
	}

	synchronized void setPassword(String password) {
		this.password = password;
	}

	public synchronized String getUsername() {
		return this.username;
	}

	synchronized String getPassword() {
		return this.password;
	}

	/**
	 * Also called from the constructor with the stored token.
	 */
	synchronized void setToken(final String token) {
		this.userToken = token;
	}

	synchronized String getToken() {
		return this.userToken;
	}

	/**
	 * Return the user's preferred language
	 */
	public synchronized String getUserLanguage() {
		return userLanguage;
	}

	/**
	 * Set the user's preferred language
	 */
	public synchronized void setUserLanguage(String locale) {
		userLanguage = locale;
	}

	/**
	 * Returns the shared list itself. refreshXmppServers swaps in a new list rather than editing
	 * this one, so a list a caller already holds stays as it was.
	 */
	synchronized List<XMPPServerInfo> getXmppServers() {
		return xmppServers;
	}

	/**
	 * Rebuilds from the current database allocations plus the defaults, under the same lock that
	 * getXmppServers uses.
	 */
	synchronized void refreshXmppServers() {
		xmppServers = loadXmppServers();
	}

	/**
	 * Starts from the defaults above. Each setter returns the builder for chaining, and build()
	 * runs the constructor, which reads the database and the device.
	 */
	public static class Builder {
		private final Context context;
		private String applicationKey;
		private String applicationCarrier;
		private String applicationIdentifier;
		private String applicationVersion;
		private String applicationPlatform;
		private String developerKey;
		private String capabilities;
		private String expires;
		private String capSig;
		private boolean slimEnabled;
		private int imConnectionTimeout = DEFAULT_IM_CONNECTION_TIMEOUT;
		private String caCert;
		private int httpConnectionTimeout = DEFAULT_HTTP_CONNECTION_TIMEOUT;
		private int httpSocketTimeout = DEFAULT_HTTP_SOCKET_TIMEOUT;
		private String[] httpSignupServers;

		private String[] defaultIMHosts;
		private int aliveSecInBackground = DEFAULT_ALIVE_SEC;
		private boolean disableNativeContactSync = false;
		private boolean disableRoster = false;
		private boolean enableSavingCallLog = false;
		private boolean enableSavingConferenceCallLog = false;
		private boolean enableCountingUnreadControlMessage = false;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Copies the settings of an existing configuration. defaultIMHosts is taken raw, so
		 * build() parses it again. caCert is taken already decoded, so it skips setCaCert's Base64
		 * step.
		 */
		public Builder(Context context, ElvavoConnectConfiguration connectConfiguration) {
			this.context = context;
			this.applicationKey = connectConfiguration.applicationKey;
			this.applicationCarrier = connectConfiguration.carrierName;
			this.applicationIdentifier = connectConfiguration.identifier;
			this.applicationVersion = connectConfiguration.applicationVersion;
			this.applicationPlatform = connectConfiguration.applicationPlatform;
			this.developerKey = connectConfiguration.developerKey;
			this.defaultIMHosts = connectConfiguration.defaultIMHosts;
			this.aliveSecInBackground = connectConfiguration.aliveSecInBackground;
			this.imConnectionTimeout = connectConfiguration.imConnectionTimeout;
			this.slimEnabled = connectConfiguration.slimEnabled;
			this.caCert = connectConfiguration.caCert;
			this.httpConnectionTimeout = connectConfiguration.httpConnectionTimeout;
			this.httpSocketTimeout = connectConfiguration.httpSocketTimeout;
			this.httpSignupServers = connectConfiguration.httpSignupServers;
			this.disableNativeContactSync = connectConfiguration.disableNativeContactSync;
			this.disableRoster = connectConfiguration.disableRoster;
			this.enableSavingCallLog = connectConfiguration.enableSavingCallLog;
			this.enableSavingConferenceCallLog = connectConfiguration.enableSavingConferenceCallLog;
			this.enableCountingUnreadControlMessage = connectConfiguration.enableCountingUnreadControlMessage;
		}

		public Builder setApplicationKey(String applicationKey) {
			this.applicationKey = applicationKey;
			return this;
		}

		public Builder setApplicationCarrier(String applicationCarrier) {
			this.applicationCarrier = applicationCarrier;
			return this;
		}

		public Builder setApplicationIdentifier(String applicationIdentifier) {
			this.applicationIdentifier = applicationIdentifier;
			return this;
		}

		public Builder setApplicationVersion(String applicationVersion) {
			this.applicationVersion = applicationVersion;
			return this;
		}

		public Builder setApplicationPlatform(String applicationPlatform) {
			this.applicationPlatform = applicationPlatform;
			return this;
		}

		public Builder setDeveloperKey(String developerKey) {
			this.developerKey = developerKey;
			return this;
		}

		public Builder setCapabilities(String capabilities) {
			this.capabilities = capabilities;
			return this;
		}

		public Builder setExpires(String expires) {
			this.expires = expires;
			return this;
		}

		public Builder setCapSig(String capSig) {
			this.capSig = capSig;
			return this;
		}

		public Builder setDefaultIMHosts(String[] defaultIMHosts) {
			this.defaultIMHosts = defaultIMHosts;
			return this;
		}

		public Builder setAliveSecInBackground(int aliveSecInBackground) {
			this.aliveSecInBackground = aliveSecInBackground;
			return this;
		}

		public Builder setSlimEnabled(boolean slimEnabled) {
			this.slimEnabled = slimEnabled;
			return this;
		}

		/**
		 * Set CA certificate content as Base64 encoded String
		 *
		 * @param caCert Base64 encoded certificate
		 * @return instance
		 */
		public Builder setCaCert(String caCert) {
			// A null or empty value clears the certificate. Malformed Base64 makes Base64.decode
			// throw IllegalArgumentException out of this setter.
			if (TextUtils.isEmpty(caCert)) {
				this.caCert = null;
			} else {
				// Decode base64 encoded in binary
				this.caCert = new String(Base64.decode(caCert.getBytes(), Base64.DEFAULT), Charset.forName("UTF-8"));
			}
			return this;
		}

		/**
		 * Connection timeout for XMPP in milliseconds.
		 *
		 * @param IMConnectionTimeout timeout in millisecond
		 * @return instance
		 */
		public Builder setIMConnectionTimeout(int IMConnectionTimeout) {
			this.imConnectionTimeout = IMConnectionTimeout;
			return this;
		}

		/**
		 * Socket timeout for HTTP in milliseconds
		 * @param httpSocketTimeout timeout in millisecond
		 * @return instance
		 */
		public Builder setHttpSocketTimeout(int httpSocketTimeout) {
			this.httpSocketTimeout = httpSocketTimeout;
			return this;
		}

		/**
		 * Connection timeout for HTTP in milliseconds
		 * @param httpConnectionTimeout timeout in millisecond
		 * @return instance
		 */
		public Builder setHttpConnectionTimeout(int httpConnectionTimeout) {
			this.httpConnectionTimeout = httpConnectionTimeout;
			return this;
		}

		public Builder setHttpSignupServers(String[] httpSignupServers) {
			this.httpSignupServers = httpSignupServers;
			return this;
		}

		/**
		 * Set whether to disable the synchronization of the native contacts
		 * The default is false (enabled)
		 *
		 * @param disableNativeContactSync true or false
		 * @return instance
		 */
		public Builder setDisableNativeContactSync(boolean disableNativeContactSync) {
			this.disableNativeContactSync = disableNativeContactSync;
			return this;
		}

		/**
		 * Set whether to disable the use of roster
		 * The default is false (enabled)
		 *
		 * @param disableRoster true or false
		 * @return instance
		 */
		public Builder setDisableRoster(boolean disableRoster) {
			this.disableRoster = disableRoster;
			return this;
		}

		/**
		 * Set whether to enable the saving of call log
		 * The default is false (disabled)
		 *
		 * @param enableSavingCallLog true or false
		 * @return instance
		 */
		public Builder setEnableSavingCallLog(boolean enableSavingCallLog) {
			this.enableSavingCallLog = enableSavingCallLog;
			return this;
		}

		/**
		 * Set whether to enable the saving of conference call log
		 * The default is false (disabled)
		 *
		 * @param enableSavingConferenceCallLog true or false
		 * @return instance
		 */
		public Builder setEnableSavingConferenceCallLog(boolean enableSavingConferenceCallLog) {
			this.enableSavingConferenceCallLog = enableSavingConferenceCallLog;
			return this;
		}

		/**
		 * Set whether to include control messages in message count
		 * The default is false (disabled)
		 *
		 * @param enableControlMessageCount true or false
		 * @return instance
		 */
		public Builder setEnableCountingUnreadControlMessage(boolean enableControlMessageCount) {
			this.enableCountingUnreadControlMessage = enableControlMessageCount;
			return this;
		}

		/**
		 * Each call reads the database, preferences and device again, so two builds from one
		 * builder can differ in credentials, token, servers and language.
		 */
		public ElvavoConnectConfiguration build() {
			return new ElvavoConnectConfiguration(this);
		}
	}
}
