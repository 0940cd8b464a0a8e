/*
 * Holds four push-messaging settings: sender ID, API key, app ID and crash-reporting key. Both
 * constructors and all setters are private, so callers get an instance only through getBuilder(),
 * chain the builder's setters, then call build(). The builder creates one GCMConfig up front and
 * writes each setter call straight into it. build() hands back that same object rather than a
 * copy. No field is required, so any value never set stays null.
 */
package com.domain.sinodynamic.tng.consumer.model.m800;

public class GCMConfig implements IGCMConfig {
    private String mSenderID;
    private String mGoogleAPIKey;
    private String mGoogleAPPID;
    private String mGoogleCrashReportingAPIKey;

    private GCMConfig(String senderID, String googleAPIKey, String googleAPPID, String googleCrashReportingAPIKey) {
        mSenderID = senderID;
        mGoogleAPIKey = googleAPIKey;
        mGoogleAPPID = googleAPPID;
        mGoogleCrashReportingAPIKey = googleCrashReportingAPIKey;
    }

    /**
     * Used only by the builder; every field starts null until a builder setter fills it.
     */
    private GCMConfig(){};

    @Override
    public String getSenderID() {
        return mSenderID;
    }

    /**
     * Returns this so the builder can chain; only the nested builder can call these private
     * setters.
     */
    private GCMConfig setSenderID(String senderID) {
        mSenderID = senderID;
        return this;
    }

    @Override
    public String getGoogleAPIKey() {
        return mGoogleAPIKey;
    }

    private GCMConfig setGoogleAPIKey(String mGoogleAPIKey) {
        this.mGoogleAPIKey = mGoogleAPIKey;
        return this;
    }

    @Override
    public String getGoogleAppId() {
        return mGoogleAPPID;
    }

    private GCMConfig setGoogleAppId(String mGoogleAPPID) {
        this.mGoogleAPPID = mGoogleAPPID;
        return this;
    }

    @Override
    public String getGoogleCrashReportingAPIKey() {
        return mGoogleCrashReportingAPIKey;
    }

    private GCMConfig setGoogleCrashReportingAPIKey(String mGoogleCrashReportingAPIKey) {
        this.mGoogleCrashReportingAPIKey = mGoogleCrashReportingAPIKey;
        return this;
    }

    public static GCMConfigBuilder getBuilder() {
        return new GCMConfigBuilder();
    }

    public static class GCMConfigBuilder {
        /**
         * The one object this builder fills; build() returns it, so setter calls made after
         * build() still change that returned config.
         */
        private GCMConfig instance;

        private GCMConfigBuilder() {
            instance = new GCMConfig();
        }

        public GCMConfigBuilder setSenderID(String senderID) {
            instance.setSenderID(senderID);
            return this;
        }

        public GCMConfigBuilder setGoogleAPIKey(String googleAPIKey) {
            instance.setGoogleAPIKey(googleAPIKey);
            return this;
        }

        public GCMConfigBuilder setGoolgeAPPID(String googleAPPID) {
            instance.setGoogleAppId(googleAPPID);
            return this;
        }

        public GCMConfigBuilder setGoogleCrashReportingAPIKey(String googleCrashReportingAPIKey) {
            instance.setGoogleCrashReportingAPIKey(googleCrashReportingAPIKey);
            return this;
        }

        /**
         * Returns the same instance on every call without checking any field.
         */
        public GCMConfig build() {
            return instance;
        }

    }
}
