/*
 * Read-only contract for messaging settings: application and developer credentials, carrier,
 * capabilities, expiration, two JID prefixes, an IM certificate, and host lists for messaging,
 * HTTPS signup and verification. MessengerConfig implements it by returning constructor values.
 */
package com.domain.sinodynamic.tng.consumer.model.m800;

public interface IMessengerConfig {

    String getApplicationIdentifier();

    String getApplicationKey();

    String getApplicationVersion();

    String getDeveloperKey();

    String getDeveloperSecret();

    String getCarrier();

    String getCapabilities();

    String getExpiration();

    String getApplicationSecret();

    String getTNGJidPrefix();

    String getJidPrefix();

    String getCertificateForIM();

    /**
     * Available route for senting/recieving message
     */
    String[] getDefaultIMHosts();

    /**
     * Available route for HTTPs signup
     */
    String[] getHttpsSignupHosts();

    /**
     * Available route for signup
     */
    String[] getDefaultVerificationHosts();

}
