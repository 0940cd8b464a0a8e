/*
 * Plain value holder for IMessengerConfig: the constructor takes all fifteen settings in a fixed
 * positional order, and each getter returns its field unchanged. There are no setters, so the
 * String fields keep their constructor values. The three host arrays, though, are stored and
 * returned by reference, so a caller that changes an element also changes what later getters
 * return.
 */
package com.domain.sinodynamic.tng.consumer.model.m800;

public class MessengerConfig implements IMessengerConfig {
    private String applicationIdentifier;
    private String applicationKey;
    private String applicationVersion;
    private String developerKey;
    private String developerSecret;
    private String carrier;
    private String capabilities;
    private String expiration;
    private String applicationSecret;
    /**
     * Kept apart from jidPrefix; getTNGJidPrefix returns this one and getJidPrefix returns the
     * other.
     */
    private String tngJIDPrefix;
    private String jidPrefix;
    private String certificateForIM;
    /**
     * Stored exactly as passed; null or empty arrays are kept, with no default host filled in.
     */
    private String[] defaultIMHosts;
    private String[] httpsSignupHosts;
    private String[] defaultVerificationHosts;


    /**
     * The first twelve parameters are all String, so swapping two neighbours, for example
     * developerKey and developerSecret, still compiles and shows up only as wrong values at
     * runtime. No argument is checked for null.
     */
    public MessengerConfig(String applicationIdentifier, String applicationKey, String applicationVersion, String developerKey, String developerSecret, String carrier, String capabilities, String expiration, String applicationSecret, String tngJIDPrefix, String jidPrefix, String certificateForIM, String[] defaultIMHosts, String[] httpsSignupHosts, String[] defaultVerificationHosts) {
        this.applicationIdentifier = applicationIdentifier;
        this.applicationKey = applicationKey;
        this.applicationVersion = applicationVersion;
        this.developerKey = developerKey;
        this.developerSecret = developerSecret;
        this.carrier = carrier;
        this.capabilities = capabilities;
        this.expiration = expiration;
        this.applicationSecret = applicationSecret;
        this.tngJIDPrefix = tngJIDPrefix;
        this.jidPrefix = jidPrefix;
        this.certificateForIM = certificateForIM;
        this.defaultIMHosts = defaultIMHosts;
        this.httpsSignupHosts = httpsSignupHosts;
        this.defaultVerificationHosts = defaultVerificationHosts;
    }

    @Override
    public String getApplicationIdentifier() {
        return applicationIdentifier;
    }

    @Override
    public String getApplicationKey() {
        return applicationKey;
    }

    @Override
    public String getApplicationVersion() {
        return applicationVersion;
    }

    @Override
    public String getDeveloperKey() {
        return developerKey;
    }

    @Override
    public String getDeveloperSecret() {
        return developerSecret;
    }

    @Override
    public String getCarrier() {
        return carrier;
    }

    @Override
    public String getCapabilities() {
        return capabilities;
    }

    @Override
    public String getExpiration() {
        return expiration;
    }

    @Override
    public String getApplicationSecret() {
        return applicationSecret;
    }

    @Override
    public String getTNGJidPrefix() {
        return tngJIDPrefix;
    }

    @Override
    public String getJidPrefix() {
        return jidPrefix;
    }

    @Override
    public String getCertificateForIM() {
        return certificateForIM;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    @Override
    public String[] getDefaultIMHosts() {
        return defaultIMHosts;
    }

    @Override
    public String[] getHttpsSignupHosts() {
        return httpsSignupHosts;
    }

    @Override
    public String[] getDefaultVerificationHosts() {
        return defaultVerificationHosts;
    }
}
