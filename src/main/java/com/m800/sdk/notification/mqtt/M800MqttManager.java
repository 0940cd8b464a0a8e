/*
 * Starts the MQTT push service when its library is present. connectMqttService first checks for
 * the client class by name. It then copies the hosts, ports, protocol, keys, identifier and secret
 * from the MqttConfiguration into an MqttConfig built against the context, and only after that
 * starts the service.
 */
package com.m800.sdk.notification.mqtt;

import android.content.Context;

import com.m800.mqtt.model.MqttConfig;
import com.m800.mqtt.service.connection.MqttClient;
import com.m800.sdk.MqttConfiguration;
import com.m800.sdk.common.ClassUtils;
import com.elvavo.Log;

public class M800MqttManager {
    private static final String logTag = "M800MqttManager";

    /**
     * Looks the client class up by its fully qualified name instead of referencing it directly.
     */
    public static boolean isMqttLibraryImported() {
        return ClassUtils.doesClassExist("com.m800.mqtt.service.connection.MqttClient");
    }

    public void connectMqttService(Context context, MqttConfiguration mqttConfiguration) {
        if (!isMqttLibraryImported()) {
            Log.d(logTag, "Failed to connect MQTT service because MQTT library is not imported");
            return;
        }

        // The built config object is not kept; build(context) runs before startMqttService, the
        // order this method keeps.
        new MqttConfig.Builder()
                .httpHost(mqttConfiguration.getMqttHttpHost())
                .httpPort(mqttConfiguration.getMqttHttpPort())
                .mqttHost(mqttConfiguration.getMqttHost())
                .mqttPort(mqttConfiguration.getMqttPort())
                .protocol(mqttConfiguration.getMqttProtocol())
                .devKey(mqttConfiguration.getMqttDevKey())
                .appIdentifier(mqttConfiguration.getMqttIdentifier())
                .devSecret(mqttConfiguration.getMqttDevSecret())
                .build(context);

        MqttClient.startMqttService(context);
    }
}
