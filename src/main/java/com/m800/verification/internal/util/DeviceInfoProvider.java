package com.m800.verification.internal.util;

/**
 * Supplies an id of this device.
 */
public interface DeviceInfoProvider {
    String getDeviceId();
}
