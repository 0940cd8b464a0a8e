/*
 * Carries the values for one device registration as twelve strings and one long, each read back
 * unchanged through its matching getter; nothing here checks, converts or combines them.
 */
package com.domain.sinodynamic.tng.consumer.interactor.argument;

/**
 * Holder for device registration values, filled by chaining setters that each return this. No
 * setter checks its input, so null or empty strings pass through as given, and any string left
 * unset stays null.
 */
public class RegDeviceArgument {
    /**
     * Kept apart from deviceToken and pushToken: each of the three is written only by its own
     * setter, so setting one leaves the other two as they were.
     */
    private String token;
    private String deviceType;
    private String deviceToken;
    private String pushToken;
    private String language;
    private String imei;
    private String imsi;
    private String model;
    private String version;
    private String carrier;
    /**
     * Held as a String rather than a boolean, so any text, including an empty string, is stored as
     * given.
     */
    private String jbOrRoot;
    /**
     * Separate from version; setAppVersion and setVersion each write only their own field.
     */
    private String appVersion;
    /**
     * A primitive long, so it reads 0 until set rather than null. This class applies no unit or
     * range to it.
     */
    private long currentTimeStamp;

    public String getToken() {
        return token;
    }

    /**
     * Returns the same instance, so a chain of setters fills one object; reusing that object for
     * another registration keeps every field not set again.
     */
    public RegDeviceArgument setToken(String token) {
        this.token = token;
        return this;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public RegDeviceArgument setDeviceType(String deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public RegDeviceArgument setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
        return this;
    }

    public String getPushToken() {
        return pushToken;
    }

    public RegDeviceArgument setPushToken(String pushToken) {
        this.pushToken = pushToken;
        return this;
    }

    public String getLanguage() {
        return language;
    }

    public RegDeviceArgument setLanguage(String language) {
        this.language = language;
        return this;
    }

    public String getImei() {
        return imei;
    }

    public RegDeviceArgument setImei(String imei) {
        this.imei = imei;
        return this;
    }

    public String getImsi() {
        return imsi;
    }

    public RegDeviceArgument setImsi(String imsi) {
        this.imsi = imsi;
        return this;
    }

    public String getModel() {
        return model;
    }

    public RegDeviceArgument setModel(String model) {
        this.model = model;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public RegDeviceArgument setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getCarrier() {
        return carrier;
    }

    public RegDeviceArgument setCarrier(String carrier) {
        this.carrier = carrier;
        return this;
    }

    public String getJbOrRoot() {
        return jbOrRoot;
    }

    public RegDeviceArgument setJbOrRoot(String jbOrRoot) {
        this.jbOrRoot = jbOrRoot;
        return this;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public RegDeviceArgument setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public long getCurrentTimeStamp() {
        return currentTimeStamp;
    }

    /**
     * Stores the value as given, so zero or a negative number is accepted; through
     * getCurrentTimeStamp a caller cannot tell an explicit 0 from a field never set.
     */
    public RegDeviceArgument setCurrentTimeStamp(long currentTimeStamp) {
        this.currentTimeStamp = currentTimeStamp;
        return this;
    }


}
