/*
 * Empty-bodied callbacks for internal SDK events; subclasses override only the events they need.
 */
package com.m800.sdk.common;

public abstract class M800SDKInternalListener {

    public void onSignOut() {
    }

    public void onProvisionInformationUpdate() {

    }

    public void onElvavoConnectCreated() {

    }

    public void onSSOTokenUpdated(String ssoToken) {

    }
}
