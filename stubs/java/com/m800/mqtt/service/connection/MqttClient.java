// Stand-in for the M800 MQTT push library's client (com.m800.mqtt.service.connection.MqttClient, proprietary,
// not available). This build carries no MQTT protocol implementation: startMqttService reports that through the
// library's error broadcast ("com.m800.mqtt.ERROR", extra "error_message"), so no push token is ever registered.
package com.m800.mqtt.service.connection;

import android.content.Context;
import android.content.Intent;

import com.m800.mqtt.model.MqttConfig;

public class MqttClient {
    public static void startMqttService(Context context) {
        MqttConfig config = MqttConfig.getCurrent();
        Intent intent = new Intent("com.m800.mqtt.ERROR");
        intent.setPackage(context.getPackageName());
        intent.putExtra("error_message", "MQTT is not available in this build"
                + (config == null ? " (no configuration)" : " (broker " + config.mqttHost + ":" + config.mqttPort + ")"));
        context.sendBroadcast(intent);
    }
}
