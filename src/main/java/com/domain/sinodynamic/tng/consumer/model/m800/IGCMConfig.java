/*
 * Read-only view of the push settings; GCMConfig implements it with getters only.
 */
package com.domain.sinodynamic.tng.consumer.model.m800;

public interface IGCMConfig {

    /**
     * Get GCM sender ID
     */
    String getSenderID();

    String getGoogleAPIKey();

    String getGoogleAppId();

    String getGoogleCrashReportingAPIKey();

}
