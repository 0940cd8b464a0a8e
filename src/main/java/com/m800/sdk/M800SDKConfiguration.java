package com.m800.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.base.MoreObjects;
import com.m800.sdk.notification.mqtt.M800MqttManager;

/**
 * All fields are final and set once from the Builder, and there are no setters. To change a value,
 * copy into a new Builder with Builder(M800SDKConfiguration) and build again.
 */
public class M800SDKConfiguration {
    private final Context mApplicationContext;
    private final String mDeveloperKey;
    private final String mApplicationIdentifier;
    private final String mApplicationKey;
    private final String mApplicationSecret;

    private final M800ApplicationPlatform mApplicationPlatform;

    private final String mCarrier;
    private final String mCapabilities;
    private final String mApplicationVersion;
    private final String mExpiration;

    /**
     * certificates for im
     */
    private final String mIMCertificate;

    /**
     * arrays of http host url for signup
     */
    private final String[] mHttpSignupHosts;

    /**
     * arrays of default IM hosts
     */
    private final String[] mDefaultIMHosts;

    /**
     * Set to true to disable M800 roster.
     */
    private final boolean isRosterDisabled;

    /**
     * Set to true to disable synchronizing native contacts into M800 contacts
     */
    private final boolean isNativeContactSyncDisabled;

    /**
     * Set to true to save call log.
     */
    private final boolean isSavingCallLogEnabled;

    /**
     * Set to true to save call log of conference.
     */
    private final boolean isSavingConferenceCallLogEnabled;

    /**
     * Set to true to count unread control message.
     */
    private final boolean isControlMessageCountEnabled;

    /**
     * Set to true to enable mqtt.
     */
    private final boolean isMqttEnabled;

    /**
     * @see MqttConfiguration
     */
    private final MqttConfiguration mMqttConfiguration;

    /**
     * Copies the builder field by field, so later builder changes do not reach this object. The
     * two String arrays and the MqttConfiguration are the exception: they are shared references,
     * not copies.
     */
    private M800SDKConfiguration(Builder builder) {
        mApplicationContext = builder.mApplicationContext;
        mApplicationIdentifier = builder.mApplicationIdentifier;
        mApplicationKey = builder.mApplicationKey;
        mApplicationSecret = builder.mApplicationSecret;
        mApplicationVersion = builder.mApplicationVersion;
        mApplicationPlatform = builder.mApplicationPlatform;
        mDeveloperKey = builder.mDeveloperKey;
        mCarrier = builder.mCarrier;
        mCapabilities = builder.mCapabilities;
        mExpiration = builder.mExpiration;
        mIMCertificate = builder.mIMCertificate;
        mDefaultIMHosts = builder.mDefaultIMHosts;
        mHttpSignupHosts = builder.mHttpSignupHosts;
        isRosterDisabled = builder.isRosterDisabled;
        isNativeContactSyncDisabled = builder.isNativeContactSyncDisabled;
        isSavingCallLogEnabled = builder.isSavingCallLogEnabled;
        isSavingConferenceCallLogEnabled = builder.isSavingConferenceCallLogEnabled;
        isControlMessageCountEnabled = builder.isControlMessageCountEnabled;
        isMqttEnabled = builder.isMqttEnabled;
        mMqttConfiguration = builder.mMqttConfiguration;
    }

    /**
     * Returned exactly as given to the builder; the builder neither converts it nor checks it for
     * null.
     */
    public Context getApplicationContext() {
        return mApplicationContext;
    }

    /**
     * Return M800 application identifier.
     *
     * @return M800 application identifier
     */
    public String getApplicationIdentifier() {
        return mApplicationIdentifier;
    }

    /**
     * Return M800 application key.
     *
     * @return M800 application key.
     */
    public String getApplicationKey() {
        return mApplicationKey;
    }

    /**
     * Return M800 application secret.
     *
     * @return M800 application secret.
     */
    public String getApplicationSecret() {
        return mApplicationSecret;
    }

    /**
     * Return M800 application platform.
     *
     * @return M800 application platform.
     */
    public M800ApplicationPlatform getApplicationPlatform() {
        return mApplicationPlatform;
    }

    public String getCapabilities() {
        return mCapabilities;
    }

    /**
     * Return carrier
     *
     * @return carrier
     */
    public String getCarrier() {
        return mCarrier;
    }

    /**
     * Return developer key.
     *
     * @return developer key.
     */
    public String getDeveloperKey() {
        return mDeveloperKey;
    }

    /**
     * Return expiration.
     *
     * @return expiration.
     */
    public String getExpiration() {
        return mExpiration;
    }


    /**
     * Return application version.
     *
     * @return application version.
     */
    public String getApplicationVersion() {
        return mApplicationVersion;
    }

    /**
     * Return certificate string for IM.
     *
     * @return certificate string for IM.
     */
    public String getCertificateForIM() {
        return mIMCertificate;
    }

    /**
     * Return array of http host url for signup.
     *
     * @return url array
     */
    public String[] getHTTPSignupHosts() {
        // Returns the stored array itself, so writing into it changes this configuration and any
        // builder copied from it.
        return mHttpSignupHosts;
    }

    /**
     * Return array of default IM hosts.
     *
     * @return host array
     */
    public String[] getDefaultIMHosts() {
        // Returns the stored array itself; the same sharing applies as for the signup hosts.
        return mDefaultIMHosts;
    }

    /**
     * Set to true to disable M800 roster.
     *
     * @return true to disable roster, otherwise false
     */
    public boolean isM800RosterDisabled() {
        return isRosterDisabled;
    }

    /**
     * Set to true to disable synchronizing native contacts into M800 contacts
     *
     * @return true to disable contact sync, otherwise false
     */
    public boolean isNativeContactSyncDisabled() {
        return isNativeContactSyncDisabled;
    }

    /**
     * Set to true to save call log.
     *
     * @return true to save call log, otherwise false
     */
    public boolean isSavingCallLogEnabled() {
        return isSavingCallLogEnabled;
    }

    /**
     * Set to true to save call log from conference.
     *
     * @return true to save call log, otherwise false
     */
    public boolean isSavingConferenceCallLogEnabled() {
        return isSavingConferenceCallLogEnabled;
    }

    /**
     * Set to true to count unread control message.
     * 
     * @return true to enable control message counting, otherwise false
     */
    public boolean isCountingUnreadControlMessageEnabled() {
        return isControlMessageCountEnabled;
    }

    /**
     * @see MqttConfiguration
     * @return the MqttConfiguration used
     */
    public MqttConfiguration getMqttConfiguration() {
        return mMqttConfiguration;
    }

    /**
     * Set to true to enable Mqtt.
     *
     * @return true to enable Mqtt, otherwise false
     */
    public boolean isMqttEnabled() {
        return isMqttEnabled;
    }

    /**
     * Lists only the context and the string fields; arrays, flags, platform and Mqtt settings are
     * left out. Throws NullPointerException when no context was set, because toString is called on
     * the context directly.
     */
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("context", mApplicationContext.toString());
        helper.add("applicationIdentifier", mApplicationIdentifier);
        helper.add("applicationKey", mApplicationKey);
        helper.add("applicationSecret", mApplicationSecret);
        helper.add("applicationVersion", mApplicationVersion);
        helper.add("developerKey", mDeveloperKey);
        helper.add("carrier", mCarrier);
        helper.add("capabilities", mCapabilities);
        helper.add("expiration", mExpiration);
        helper.add("mIMCertificate", mIMCertificate);
        return helper.toString();
    }

    /**
     * Fields start as null or false. Setters only store values; apart from the Mqtt library check
     * in setMqttEnabled, all checking happens in build().
     */
    public static class Builder {
        private Context mApplicationContext;
        private String mDeveloperKey;
        private String mApplicationIdentifier;
        private String mApplicationKey;
        private String mApplicationSecret;

        private M800ApplicationPlatform mApplicationPlatform;

        private String mCapabilities;
        private String mCarrier;
        private String mApplicationVersion;
        private String mExpiration;
        private String mIMCertificate;

        private String[] mHttpSignupHosts;
        private String[] mDefaultIMHosts;

        private boolean isRosterDisabled;
        private boolean isNativeContactSyncDisabled;
        private boolean isSavingCallLogEnabled;
        private boolean isSavingConferenceCallLogEnabled;
        private boolean isControlMessageCountEnabled;
        /**
         * Same as the default false. build() validates the Mqtt settings only when this is true.
         */
        private boolean isMqttEnabled = false;

        private MqttConfiguration mMqttConfiguration;

        public Builder() {

        }

        /**
         * Copies every field from an existing configuration. Mqtt settings are validated only in
         * build(), so the relative order of setMqttConfiguration and setMqttEnabled here does not
         * matter.
         */
        public Builder(M800SDKConfiguration configuration) {
            setApplicationContext(configuration.getApplicationContext());
            setApplicationIdentifier(configuration.getApplicationIdentifier());
            setApplicationKey(configuration.getApplicationKey());
            setApplicationPlatform(configuration.getApplicationPlatform());
            setApplicationSecret(configuration.getApplicationSecret());
            setApplicationVersion(configuration.getApplicationVersion());
            setCapabilities(configuration.getCapabilities());
            setCarrier(configuration.getCarrier());
            setCertificateForIM(configuration.getCertificateForIM());
            setCountingUnreadControlMessageEnabled(configuration.isCountingUnreadControlMessageEnabled());
            setDefaultIMHosts(configuration.getDefaultIMHosts());
            setDeveloperKey(configuration.getDeveloperKey());
            setExpiration(configuration.getExpiration());
            setHTTPSignupHosts(configuration.getHTTPSignupHosts());
            setM800RosterDisabled(configuration.isM800RosterDisabled());
            setMqttConfiguration(configuration.getMqttConfiguration());
            setNativeContactSyncDisabled(configuration.isNativeContactSyncDisabled());
            // setMqttEnabled checks for the Mqtt library again. Copying a configuration that has
            // Mqtt enabled therefore throws IllegalStateException if the library is absent at copy
            // time.
            setMqttEnabled(configuration.isMqttEnabled());
            setSavingCallLogEnabled(configuration.isSavingCallLogEnabled());
            setSavingConferenceCallLogEnabled(configuration.isSavingConferenceCallLogEnabled());
        }

        public Builder setApplicationContext(Context v) {
            mApplicationContext = v;
            return this;
        }

        /**
         * Set M800 application identifier.
         *
         * @param key M800 application identifier
         */
        public Builder setApplicationIdentifier(String key) {
            this.mApplicationIdentifier = key;
            return this;
        }

        /**
         * Set M800 application key.
         *
         * @param key M800 application key
         */

        public Builder setApplicationKey(String key) {
            this.mApplicationKey = key;
            return this;
        }

        /**
         * Set M800 application secret.
         *
         * @param key M800 application secret
         */
        public Builder setApplicationSecret(String key) {
            this.mApplicationSecret = key;
            return this;
        }

        /**
         * Set M800 application platform.
         *
         * @param v M800 application platform
         */
        public Builder setApplicationPlatform(M800ApplicationPlatform v) {
            this.mApplicationPlatform = v;
            return this;
        }

        public Builder setCapabilities(String v) {
            mCapabilities = v;
            return this;
        }

        /**
         * Set carrier
         *
         * @param v carrier
         */
        public Builder setCarrier(String v) {
            mCarrier = v;
            return this;
        }

        /**
         * Set developer key
         *
         * @param v developer key
         */
        public Builder setDeveloperKey(String v) {
            mDeveloperKey = v;
            return this;
        }

        /**
         * Set expiration
         *
         * @param v expiration.
         */
        public Builder setExpiration(String v) {
            mExpiration = v;
            return this;
        }

        /**
         * Set application version.
         *
         * @param v application version.
         */
        public Builder setApplicationVersion(String v) {
            mApplicationVersion = v;
            return this;
        }

        /**
         * Set certificate string for IM.
         *
         * @param v certificate in string format.
         */
        public Builder setCertificateForIM(String v) {
            mIMCertificate = v;
            return this;
        }

        /**
         * Set array of http host url for signup.
         *
         * @param v url array
         */
        public Builder setHTTPSignupHosts(String[] v) {
            this.mHttpSignupHosts = v;
            return this;
        }

        /**
         * Set array of default IM hosts.
         *
         * @param v host array
         */
        public Builder setDefaultIMHosts(String[] v) {
            this.mDefaultIMHosts = v;
            return this;
        }

        /**
         * Set to true to disable M800 roster.
         *
         * @param v true to disable roster, otherwise false
         */
        public Builder setM800RosterDisabled(boolean v) {
            isRosterDisabled = v;
            return this;
        }

        /**
         * Set to true to disable synchronizing native contacts into M800 contacts
         *
         * @param v true to disable contact sync, otherwise false
         */
        public Builder setNativeContactSyncDisabled(boolean v) {
            isNativeContactSyncDisabled = v;
            return this;
        }

        /**
         * Set to true to save call log.
         *
         * @param v true to save call log, otherwise false
         */
        public Builder setSavingCallLogEnabled(boolean v) {
            isSavingCallLogEnabled = v;
            return this;
        }

        /**
         * Set to true to save call log for conference.
         *
         * @param v true to save call log, otherwise false
         */
        public Builder setSavingConferenceCallLogEnabled(boolean v) {
            isSavingConferenceCallLogEnabled = v;
            return this;
        }


        /**
         * Set to true to count unread control message.
         * 
         * @param v true to enable control message counting, otherwise false
         */
        public Builder setCountingUnreadControlMessageEnabled(boolean v) {
            isControlMessageCountEnabled = v;
            return this;
        }
        /**
         * Set the Mqtt configuration.
         *
         * @param mqttConfiguration the Mqtt configuration
         */
        public Builder setMqttConfiguration(MqttConfiguration mqttConfiguration) {
            mMqttConfiguration = mqttConfiguration;
            return this;
        }

        /**
         * Sets whether Mqtt is enabled.
         * Throws IllegalStateException if the Mqtt library is not imported.
         * @param v true to enable Mqtt, otherwise false
         *
         * @see M800MqttManager#isMqttLibraryImported()
         */
        public Builder setMqttEnabled(boolean v) {
            // Fails at the setter rather than in build(). Passing false never throws, so Mqtt can
            // always be switched off.
            if (v && !M800MqttManager.isMqttLibraryImported()) {
                throw new IllegalStateException("Failed to enable MQTT, missing MQTT library");
            }
            isMqttEnabled = v;
            return this;
        }

        /**
         * With Mqtt disabled nothing is checked, and a null MqttConfiguration is allowed. With
         * Mqtt enabled, a missing MqttConfiguration throws NullPointerException and any empty Mqtt
         * field throws IllegalStateException.
         */
        public M800SDKConfiguration build() {
            // The object is created before validation. If validation throws, the object is
            // discarded and the builder keeps its values, so the caller can correct them and call
            // build() again.
            M800SDKConfiguration configuration = new M800SDKConfiguration(this);
            if (isMqttEnabled) {
                if (configuration.mMqttConfiguration == null) {
                    throw new NullPointerException("MqttConfiguration is not initialized");
                }
                validateMqttConfigs(configuration.mMqttConfiguration);
            }
            return configuration;
        }

        private void validateMqttConfigs(MqttConfiguration mqttConfiguration) {
            // TextUtils.isEmpty is true for both null and "", so both count as unset. Only
            // emptiness is checked: a port of "abc" or a host made of spaces passes.
            boolean isAnyFieldNotInitialized = TextUtils.isEmpty(mqttConfiguration.getMqttHttpHost()) ||
                    TextUtils.isEmpty(mqttConfiguration.getMqttHttpPort()) ||
                    TextUtils.isEmpty(mqttConfiguration.getMqttHost()) ||
                    TextUtils.isEmpty(mqttConfiguration.getMqttProtocol()) ||
                    TextUtils.isEmpty(mqttConfiguration.getMqttPort()) ||
                    TextUtils.isEmpty(mqttConfiguration.getMqttIdentifier()) ||
                    TextUtils.isEmpty(mqttConfiguration.getMqttDevKey()) ||
                    TextUtils.isEmpty(mqttConfiguration.getMqttDevSecret());
            if (isAnyFieldNotInitialized) {
                throw new IllegalStateException("Mqtt is enabled but not configured");
            }
        }
    }
}
