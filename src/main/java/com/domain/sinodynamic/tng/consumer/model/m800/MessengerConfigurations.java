package com.domain.sinodynamic.tng.consumer.model.m800;

/**
 * The messaging (M800) and GCM settings of the app, read from system properties whose defaults
 * point at this machine. Lists are comma-separated.
 * <ul>
 * <li>messenger.appId, messenger.appKey, messenger.appSecret, messenger.appVersion</li>
 * <li>messenger.developerKey, messenger.developerSecret, messenger.carrier</li>
 * <li>messenger.capabilities, messenger.expiration, messenger.certificateForIM</li>
 * <li>messenger.tngJidPrefix, messenger.jidPrefix</li>
 * <li>messenger.imHosts ("host:port"), messenger.signupHosts, messenger.verificationHosts (base URLs)</li>
 * <li>gcm.senderId, gcm.apiKey, gcm.appId, gcm.crashReportingApiKey</li>
 * </ul>
 */
public class MessengerConfigurations {

    public static final MessengerConfig mMessengerConfig = new MessengerConfig(
            setting("messenger.appId", "com.ellanix.tng.consumer"),
            setting("messenger.appKey", ""),
            setting("messenger.appVersion", "1.0"),
            setting("messenger.developerKey", ""),
            setting("messenger.developerSecret", ""),
            setting("messenger.carrier", ""),
            setting("messenger.capabilities", ""),
            setting("messenger.expiration", ""),
            setting("messenger.appSecret", ""),
            setting("messenger.tngJidPrefix", ""),
            setting("messenger.jidPrefix", ""),
            setting("messenger.certificateForIM", ""),
            list("messenger.imHosts", "127.0.0.1:5222"),
            list("messenger.signupHosts", "http://127.0.0.1:8180"),
            list("messenger.verificationHosts", "http://127.0.0.1:8180"));

    public static final GCMConfig mGCMConfig = GCMConfig.getBuilder()
            .setSenderID(setting("gcm.senderId", ""))
            .setGoogleAPIKey(setting("gcm.apiKey", ""))
            .setGoolgeAPPID(setting("gcm.appId", ""))
            .setGoogleCrashReportingAPIKey(setting("gcm.crashReportingApiKey", ""))
            .build();

    private static String setting(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    private static String[] list(String name, String defaultValue) {
        return setting(name, defaultValue).split("\\s*,\\s*");
    }
}
