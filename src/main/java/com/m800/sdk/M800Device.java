/*
 * Describes one device tied to a user's account as a mutable bean with a no-argument constructor
 * and paired setters and getters. No setter checks its value, so each field stays null, false or 0
 * until it is set. Being Serializable lets instances be written with Java object serialization,
 * and every field is a string, a boolean, a long or an enum.
 */
package com.m800.sdk;

import java.io.Serializable;

public class M800Device implements Serializable {
    private String id;
    /**
     * Defaults to false. It is written by setIsCurrentDevice and read by isCurrentDevice,
     * following the boolean getter style.
     */
    private boolean isCurrentDevice;
    private String applicationIdentifier;
    /**
     * Java serialization writes enum constants by name, so renaming an M800ApplicationPlatform
     * constant stops stored instances from being read back.
     */
    private M800ApplicationPlatform applicationPlatform;
    private String city;
    private String country;
    private String deviceModel;
    private String ip;
    /**
     * Stays 0 when never set. The setter stores whatever number the caller gives without
     * conversion.
     */
    private long lastSeenTimestamp;
    /**
     * The field name starts upper-case, so its accessors are setOSVersion and getOSVersion.
     */
    private String OSVersion;
    private String webBrowser;

    public M800Device() {

    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setIsCurrentDevice(boolean isCurrentDevice) {
        this.isCurrentDevice = isCurrentDevice;
    }

    public boolean isCurrentDevice() {
        return isCurrentDevice;
    }

    public void setApplicationIdentifier(String applicationIdentifier) {
        this.applicationIdentifier = applicationIdentifier;
    }

    public String getApplicationIdentifier() {
        return this.applicationIdentifier;
    }

    public void setApplicationPlatform(M800ApplicationPlatform applicationPlatform) {
        this.applicationPlatform = applicationPlatform;
    }

    public M800ApplicationPlatform getApplicationPlatform() {
        return applicationPlatform;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity() {
        return city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }

    public void setLastSeenTimestamp(long lastSeenTimestamp) {
        this.lastSeenTimestamp = lastSeenTimestamp;
    }

    public long getLastSeenTimestamp() {
        return lastSeenTimestamp;
    }

    public void setOSVersion(String OSVersion) {
        this.OSVersion = OSVersion;
    }

    public String getOSVersion() {
        return OSVersion;
    }

    public void setWebBrowser(String webBrowser) {
        this.webBrowser = webBrowser;
    }

    public String getWebBrowser() {
        return webBrowser;
    }
}
