/*
 * Carries login credentials and a device id in a mutable holder. Each setter returns the same
 * instance so calls can be chained, and any field left unset stays null.
 */
package com.domain.sinodynamic.tng.consumer.interactor.argument;

public class LoginArgument {
    private String userName;
    private String password;
    private String deviceId;

    public String getUserName() {
        return userName;
    }

    public LoginArgument setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public LoginArgument setPassword(String password) {
        // Stored exactly as given, with no copy and no check.
        this.password = password;
        return this;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public LoginArgument setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }
}
