package com.ellanix.tng.consumer.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeEventDetector {

    /**
     * The shared instance, created on the first getShakeEventDetector call.
     */
    static ShakeEventDetector instance;

    private OnShakeListener shakeListener;
    private SensorManager sensorManager;

    // current acceleration including gravity
    private float currentAcceleration;

    // last acceleration including gravity
    private float previousAcceleration;

    // low-pass filtered change in acceleration
    private float filteredAcceleration;

    // timestamp of the last detected shake
    private long lastShakeTime = 0;

    public static ShakeEventDetector getShakeEventDetector() {
        if (instance == null) {
            instance = new ShakeEventDetector();
        }
        return instance;
    }

    /**
     * Registers the sensor listener immediately. Both readings start at gravity, so a device at
     * rest gives a first delta near 0 rather than a spike.
     */
    public void createListener(Context context, OnShakeListener listener) {
        this.shakeListener = listener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
        // initialization of gravitational acceleration
        filteredAcceleration = 0;
        currentAcceleration = SensorManager.GRAVITY_EARTH;
        previousAcceleration = SensorManager.GRAVITY_EARTH;

    }

    public void startListen() {
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stopListen() {
        sensorManager.unregisterListener(sensorListener);
    }

    private final SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Not needed
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Ignore events within two seconds of the last shake
            if (event.timestamp - lastShakeTime < 2000000000)
                return;

            // Accelerometer readings in m/s², including gravity.
            float[] values = event.values;
            // Acceleration along the x, y and z axes
            float x = values[0];
            float y = values[1];
            float z = values[2];
            previousAcceleration = currentAcceleration;

            // Magnitude of the acceleration vector
            currentAcceleration = (float) Math.sqrt(x * x + y * y + z * z);

            // Change in acceleration since the previous event
            float delta = currentAcceleration - previousAcceleration;

            // Low-pass filter of the acceleration change
            filteredAcceleration = filteredAcceleration * 0.9f + delta;

            // Report a shake once the filtered value exceeds the threshold
            if (filteredAcceleration > 12 && shakeListener != null) {
                // filteredAcceleration is not reset, so a value still above 12 can fire again as
                // soon as the 2 s window ends.
                lastShakeTime = event.timestamp;
                shakeListener.onShake();
            }
        }
    };

    public interface OnShakeListener {

        void onShake();
    }

}
