// Stand-in for the M800 MQTT push library's configuration (com.m800.mqtt.model.MqttConfig, proprietary, not
// available): the builder keeps the broker and HTTP addresses and credentials; build(Context) makes them the
// configuration MqttClient.startMqttService uses.
package com.m800.mqtt.model;

import android.content.Context;

public class MqttConfig {
    private static MqttConfig current;

    public String httpHost, httpPort, mqttHost, mqttPort, protocol, devKey, appIdentifier, devSecret;

    public static synchronized MqttConfig getCurrent() {
        return current;
    }

    public static class Builder {
        private final MqttConfig config = new MqttConfig();

        public Builder httpHost(String v) { config.httpHost = v; return this; }
        public Builder httpPort(String v) { config.httpPort = v; return this; }
        public Builder mqttHost(String v) { config.mqttHost = v; return this; }
        public Builder mqttPort(String v) { config.mqttPort = v; return this; }
        public Builder protocol(String v) { config.protocol = v; return this; }
        public Builder devKey(String v) { config.devKey = v; return this; }
        public Builder appIdentifier(String v) { config.appIdentifier = v; return this; }
        public Builder devSecret(String v) { config.devSecret = v; return this; }

        public MqttConfig build(Context context) {
            synchronized (MqttConfig.class) {
                current = config;
            }
            return config;
        }
    }
}
