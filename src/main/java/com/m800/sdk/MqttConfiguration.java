package com.m800.sdk;

/**
 * Addresses and credentials of the MQTT push service (used when MQTT is enabled in
 * {@link M800SDKConfiguration}).
 */
public class MqttConfiguration {
    private final String mqttHttpHost;
    private final String mqttHttpPort;
    private final String mqttHost;
    private final String mqttPort;
    private final String mqttProtocol;
    private final String mqttIdentifier;
    private final String mqttDevKey;
    private final String mqttDevSecret;

    public MqttConfiguration(String mqttHttpHost, String mqttHttpPort, String mqttHost, String mqttPort,
                             String mqttProtocol, String mqttIdentifier, String mqttDevKey, String mqttDevSecret) {
        this.mqttHttpHost = mqttHttpHost;
        this.mqttHttpPort = mqttHttpPort;
        this.mqttHost = mqttHost;
        this.mqttPort = mqttPort;
        this.mqttProtocol = mqttProtocol;
        this.mqttIdentifier = mqttIdentifier;
        this.mqttDevKey = mqttDevKey;
        this.mqttDevSecret = mqttDevSecret;
    }

    public String getMqttHttpHost() {
        return mqttHttpHost;
    }

    public String getMqttHttpPort() {
        return mqttHttpPort;
    }

    public String getMqttHost() {
        return mqttHost;
    }

    public String getMqttPort() {
        return mqttPort;
    }

    public String getMqttProtocol() {
        return mqttProtocol;
    }

    public String getMqttIdentifier() {
        return mqttIdentifier;
    }

    public String getMqttDevKey() {
        return mqttDevKey;
    }

    public String getMqttDevSecret() {
        return mqttDevSecret;
    }
}
